/*
 * Shows a splash screen, asks for storage and network permissions, and then syncs the local
 * tadabbor table before opening MainActivity. Control runs from onCreate to checkAppPermissions,
 * and then to getTaddaborAyat either directly or through onRequestPermissionsResult. When online,
 * getTaddaborAyat compares a server timestamp with the one kept by CommonClass. If they differ, it
 * replaces the table with the server's id list on a background thread. The offline branch and each
 * handled response or failure end in goMain.
 */
package com.garnenex.android.activities

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.garnenex.android.R
import com.garnenex.android.api.APIClient
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.utils.CommonClass
import com.garnenex.android.utils.Tools

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers


import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {
    var common: CommonClass? = null
    private var dialog: AlertDialog? = null
    /**
     * Request code sent with every permission request here; onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    private val MY_PERMISSIONS_REQUEST_WRITE_FILES = 102
    /**
     * These getters call findViewById on each access, so they return the views only after
     * setContentView has run in onCreate.
     */
    private val backIV2 get() = findViewById<ImageView>(R.id.backIV2)
    private val backIV3 get() = findViewById<ImageView>(R.id.backIV3)
    private val backIV4 get() = findViewById<ImageView>(R.id.backIV4)
    private val playerProgress get() = findViewById<SpinKitView>(R.id.playerProgress)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Glide.with(this).load(R.drawable.ic_spalsh_bottom).centerInside().into(backIV4)
        Glide.with(this).load(R.drawable.ic_logo_center).centerInside().into(backIV2)
        Glide.with(this).load(R.drawable.ic_logo_top).centerInside().into(backIV3)
        // common must be set here before getTaddaborAyat runs, because the sync reads and writes
        // the stored timestamp through it.
        common = CommonClass(this, DatabaseAccess.getInstance(this, null))

        var ayah = common?.getAyah()
        // An ayah with id 0 triggers initPref; a null ayah skips it.
        if(ayah != null && ayah.id == 0){
            common?.initPref()
        }

        playerProgress.setColor(Color.parseColor("#790729"))
        checkAppPermissions()
    }

    /**
     * Each path either calls getTaddaborAyat directly or requests the same four permissions with
     * code 102, whose answer arrives in onRequestPermissionsResult.
     */
    private fun checkAppPermissions() {
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED){
            var permission = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.INTERNET,Manifest.permission.ACCESS_NETWORK_STATE)
            ActivityCompat.requestPermissions(
                this,
                permission,
                MY_PERMISSIONS_REQUEST_WRITE_FILES
            )
        }
        else{
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE) &&
                ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.INTERNET) &&
                ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_NETWORK_STATE))
            {
                getTaddaborAyat()
            }
            else{
                var permission = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.INTERNET,Manifest.permission.ACCESS_NETWORK_STATE)
                ActivityCompat.requestPermissions(
                    this,
                    permission,
                    MY_PERMISSIONS_REQUEST_WRITE_FILES
                )
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if(requestCode == MY_PERMISSIONS_REQUEST_WRITE_FILES){
            // Only the first result is checked, and it belongs to WRITE_EXTERNAL_STORAGE because
            // that permission is first in the requested array. An empty result array, as when the
            // request is interrupted, goes to the dialog.
            if(grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                getTaddaborAyat()
            }
            else{
                // Choosing No only dismisses the dialog, so the splash screen stays open with no
                // sync and no navigation.
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Permission Required") //set message for alert dialog
                    .setPositiveButton("Yes") { dialog, id ->
                        openPermissionScreen() // if user select "yes", open the app's settings screen
                    }.setNegativeButton("No") { dialog, id ->
                        dialog.dismiss()
                    }
                // create dialog box
                dialog = builder.show()
            }
        }
    }

    /**
     * Opens this app's details page in system settings, found through a package URI built from
     * packageName, where permissions can be granted by hand.
     */
    fun openPermissionScreen(){
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    /**
     * finish removes the splash from the back stack, so Back from MainActivity does not return
     * here.
     */
    fun goMain(){
        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
        finish()
    }

    private fun getTaddaborAyat() {
        // Offline, the sync is skipped and the app opens with whatever tadabbor data is already
        // stored.
        if(Tools.isNetworkOnline(this)){
            val client = APIClient.getClient()?.getTaddaborAyat()
            client?.enqueue(object : Callback<JsonElement> {
                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    if(response.isSuccessful) {
                        // The Gson JsonElement body is turned into text and parsed again with
                        // org.json. The response must hold a dateTime string and, for the rewrite,
                        // a tadbrs array.
                        var data = "${response.body()}"

                        var jsonObject = JSONObject(data)

                        var dateTime = jsonObject.getString("dateTime")

                        // The server dateTime acts as a version stamp, and an equal value means
                        // the local table is kept as it is. For example, with stored value A and
                        // server value B, the table is rewritten and B is stored afterwards.
                        if(dateTime != common?.getTadabborTime()){
                            playerProgress.visibility = View.VISIBLE
                            Observable.fromCallable {

                                playerProgress.visibility = View.VISIBLE
                                val listType = object : TypeToken<Array<Int?>?>() {}.type

                                var tadbrsArr = jsonObject.getJSONArray("tadbrs")
                                // Gson reads the tadbrs JSON array into an Int array; for example,
                                // [3,17,42] becomes three ids passed to addTaddaborValues.
                                var dataArray = Gson().fromJson(tadbrsArr.toString(), listType) as Array<Int>

                                var databaseAccess = DatabaseAccess.getInstance(this@SplashActivity,null)
                                databaseAccess?.open()
                                // The table is cleared before inserting so the new list replaces
                                // the old one instead of adding to it.
                                databaseAccess?.deleteTaddaborTable()
                                databaseAccess?.addTaddaborValues(dataArray)
                                databaseAccess?.close()
                                return@fromCallable true
                            }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    // The timestamp is saved only after the rewrite succeeds, so a
                                    // failed rewrite keeps the old stamp and the next launch tries
                                    // again.
                                    common?.setTadabborTime(dateTime)
                                    playerProgress.visibility = View.GONE
                                    goMain()
                                }, {
                                    // A failed rewrite opens the main screen with the data already
                                    // stored.
                                    playerProgress.visibility = View.GONE
                                    goMain()
                                })
                        }
                        else{
                            goMain()
                        }
                    }
                    else{
                        goMain()
                    }
                }

                // A network or conversion failure opens the main screen without syncing.
                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    goMain()
                }
            })
        }
        else{
            goMain()
        }
    }
}
