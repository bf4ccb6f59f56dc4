/*
 * Serves two forms from one layout, chosen by the integer "type" extra. With 9 the user sends a
 * full message; with other values only a name and phone go out as a phone subscription. The send
 * button checks the fields in a fixed order and focuses the first failing one, then calls
 * sendMessage or phoneSubscribe, each of which posts a string map through APIClient. One progress
 * dialog that cannot be cancelled is shown before each request and dismissed in both callbacks. On
 * success a toast appears and the activity finishes.
 */
package com.garnenex.android.activities

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import cc.cloudist.acplibrary.ACProgressBaseDialog
import cc.cloudist.acplibrary.ACProgressFlower

import com.garnenex.android.R
import com.garnenex.android.api.APIClient

import es.dmoral.toasty.Toasty

import java.util.HashMap

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactUsActivity : BaseActivity() {
    var dialog: ACProgressBaseDialog? = null
    /**
     * Starts as 9, the full message form, until onCreate reads it from the intent.
     */
    var type = 9
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once here and reused by showDialog and dismissDialog for every request;
        // setCancelable(false) keeps the user from dismissing it while a call is pending.
        dialog = ACProgressFlower.Builder(this@ContactUsActivity)
            .direction(101)
            .themeColor(Color.WHITE)
            .fadeColor(Color.DKGRAY).build()
        dialog?.setCancelable(false)
        setContentView(R.layout.activity_contact_us)
        findViewById<ImageView>(R.id.logoIV).visibility = View.GONE
        findViewById<LinearLayout>(R.id.navLyt).visibility = View.GONE
        findViewById<ImageView>(R.id.closeIV).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.closeIV).setOnClickListener { finish() }
        // When extras exist but lack the key, 9 is used. The value also indexes menu_items for the
        // title, so it must be a valid index of that array.
        type = intent.extras?.getInt("type", 9)!!
        findViewById<TextView>(R.id.titleTV).text =
            resources.getStringArray(R.array.menu_items)[type]
        // Type 10 hides the title and message inputs; any other type shows the email input.
        if (type == 10) {
            findViewById<RelativeLayout>(R.id.titleLyt).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.messageLyt).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.emailLyt).visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.sendBtn).setOnClickListener {
            val phone = findViewById<EditText>(R.id.phoneTV).text.toString()
            val name = findViewById<EditText>(R.id.nameTV).text.toString()
            val email = findViewById<EditText>(R.id.emailTV).text.toString()
            var message = findViewById<EditText>(R.id.messageTV).text.toString()
            if (type == 10) {
                message = getString(R.string.phone_subscribe)
            }
            val body = findViewById<EditText>(R.id.bodyTV).text.toString()
            // Only the first failing field in the chain below is reported. Phone and name are
            // required for every type, while message, body and email are required only when type
            // is 9. Example: type 10 with an empty phone and an empty name shows phone_empty and
            // focuses phoneTV; the name is reported only on a later tap.
            var focusView: View? = null
            var cancel = false
            //check phone
            if (TextUtils.isEmpty(phone)) {
                Toasty.error(this@ContactUsActivity, getString(R.string.phone_empty)).show()
                cancel = true
                focusView = findViewById<View>(R.id.phoneTV)
            } else if (TextUtils.isEmpty(message) && type == 9) {
                Toasty.error(this@ContactUsActivity, getString(R.string.message_empty)).show()
                cancel = true
                focusView = findViewById<View>(R.id.messageTV)
            } else if (TextUtils.isEmpty(body) && type == 9) {
                Toasty.error(this@ContactUsActivity, getString(R.string.body_empty)).show()
                cancel = true
                focusView = findViewById<View>(R.id.bodyTV)
            } else if (TextUtils.isEmpty(email) && type == 9) {
                Toasty.error(this@ContactUsActivity, getString(R.string.email_empty)).show()
                cancel = true
                focusView = findViewById<View>(R.id.emailTV)
            } else if (TextUtils.isEmpty(name)) {
                Toasty.error(this@ContactUsActivity, getString(R.string.name_empty)).show()
                cancel = true
                focusView = findViewById<View>(R.id.nameTV)
            }
            // When a check fails nothing is sent. Otherwise type 9 sends a message, and every
            // other type, not only 10, goes to phoneSubscribe.
            if (cancel) {
                focusView?.requestFocus()
            } else {
                if (type == 9) {
                    sendMessage(name, phone, email, body, message)
                } else {
                    phoneSubscribe(name, phone)
                }
            }
        }
    }

    /**
     * Posts the name and phone number with a JSON content type argument, while the dialog blocks
     * input until a callback dismisses it.
     */
    private fun phoneSubscribe(name: String, phone: String) {
        showDialog()
        val call = APIClient
            .getClient()
            .phoneSubscribe("application/json", object: HashMap<String, String>(){
                init {
                    put("name", name)
                    put("phoneNumber", phone)
                }
            })

        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                // A non-success HTTP status only dismisses the dialog, leaving the form open for
                // another try with no error shown.
                if (response.isSuccessful) {
                    Toasty.success(this@ContactUsActivity, getString(R.string.send_done))
                        .show()
                    finish()
                }
                dismissDialog()
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                dismissDialog()
            }
        })
    }


    /**
     * The title parameter receives the messageTV text and is sent as "title", while the body
     * parameter, from bodyTV, is sent under the "message" key.
     */
    private fun sendMessage(
        name: String,
        phone: String,
        email: String,
        body: String,
        title: String
    ) {
        showDialog()
        val call = APIClient
            .getClient()
            .sendMessage("application/json", object: HashMap<String, String>(){
                init {
                    put("title", title)
                    put("email", email)
                    put("phone", phone)
                    put("name", name)
                    put("message", body)
                }

            })
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful) {
                    Toasty.success(this@ContactUsActivity, getString(R.string.message_send_done))
                        .show()
                    finish()
                }
                // Also runs after finish() on success, so every onResponse path closes the dialog.
                dismissDialog()
            }

            // Network or conversion failures close the dialog without any message, and the user
            // stays on the form to try again.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                dismissDialog()
            }
        })
    }


    fun showDialog() {
        // The dialog is assigned at the start of onCreate, so the null check only matters if this
        // is called before that.
        if (dialog != null) dialog?.show()
    }

    fun dismissDialog() {
        if (dialog != null) dialog?.dismiss()
    }
}
