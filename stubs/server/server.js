// Stand-in for the app's servers (the tadabor API, the mp3quran reciters API and the media and
// reciter audio hosts), which cannot be had here. Every answer is computed from the small data
// files in ./data, the Quran text of quran-json in <repo>/node_modules, and the request.
// Start: node stubs/server/server.js   (ports 80/443; STUB_HTTP_PORT, STUB_HTTPS_PORT override)
// State (certificate, truststore, placeholder media, received.jsonl, requests.log): STUB_STATE_DIR, default
// <repo>/target/stub-server. Prints "stub-server ready" once both ports listen.
'use strict';
const http = require('http');
const https = require('https');
const fs = require('fs');
const { execFileSync } = require('child_process');
const { URL, URLSearchParams, fileURLToPath, pathToFileURL } = require('url');

const HERE = __dirname;
const REPO = fileURLToPath(new URL('../..', pathToFileURL(HERE + '/')));
const STATE = process.env.STUB_STATE_DIR || REPO + 'target/stub-server';
const HTTP_PORT = Number(process.env.STUB_HTTP_PORT || 80);
const HTTPS_PORT = Number(process.env.STUB_HTTPS_PORT || 443);

// ---------- data ----------
const QURAN_FILE = REPO + 'node_modules/quran-json/dist/quran.json';
if (!fs.existsSync(QURAN_FILE)) { console.error(`stub-server: ${QURAN_FILE} missing; run npm ci in ${REPO}`); process.exit(1); }
const QURAN = JSON.parse(fs.readFileSync(QURAN_FILE, 'utf8'));
const BEFORE = []; // BEFORE[s] = number of ayahs before sura s, so ogc_fid = BEFORE[s] + ayah
QURAN.reduce((n, s) => { BEFORE[s.id] = n; return n + s.verses.length; }, 0);
const ayahId = (s, a) => BEFORE[s] + a;
// Sura s when 1 <= a <= b <= its ayah count, else null.
const suraRange = (s, a, b) => { const q = QURAN[s - 1]; return q && a >= 1 && a <= b && b <= q.verses.length ? q : null; };
// Data files are read on every request, so edits show up without a restart.
const dataFile = (name) => `${HERE}/data/${name}.json`;
const data = (name) => JSON.parse(fs.readFileSync(dataFile(name), 'utf8'));

// ---------- responses ----------
function send(res, status, body, type = 'application/json; charset=utf-8', headers = {}) {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': buf.length, ...headers });
  res.end(res.req.method === 'HEAD' ? undefined : buf);
}
const notFound = (c) => send(c.res, 404, { error: 'not found' });

// ---------- tadabor API (tadabor.example) ----------
function noTadbr(c) {
  const ids = data('tadabbor').filter((e) => suraRange(e.sura, e.ayah, e.ayah)).map((e) => ayahId(e.sura, e.ayah));
  send(c.res, 200, { dateTime: fs.statSync(dataFile('tadabbor')).mtime.toISOString(), tadbrs: [...new Set(ids)].sort((x, y) => x - y) });
}

function tadbraya(c, s, a, b) {
  const q = suraRange(s, a, b);
  if (!q) return notFound(c);
  const all = data('tadabbor'), result = [];
  for (let i = a; i <= b; i++) {
    const tadbrs = all.filter((e) => e.sura === s && e.ayah === i).map((e) => ({ tadbr: e.tadbr, takhreg: e.takhreg }));
    result.push({ id: ayahId(s, i), originalText: q.verses[i - 1].text, ayaNumber: i, tadbrs });
  }
  send(c.res, 200, { id: s, arSuraName: q.name, result });
}

const tafsers = (c) => send(c.res, 200, data('tafsir').tafsers.map((t) => ({ title: t.title, tafserTextId: t.tafserTextId, sheikh: t.sheikh })));

function tafseraya(c, t, s, a, b) {
  const q = suraRange(s, a, b), d = data('tafsir');
  if (!q || !d.tafsers.some((x) => x.tafserTextId === t)) return notFound(c);
  const tafaser = [];
  for (let i = a; i <= b; i++) {
    const e = d.entries.find((x) => x.tafserId === t && x.sura === s && x.ayah === i);
    const text = q.verses[i - 1].text;
    tafaser.push({ id: ayahId(s, i), arSuraName: q.name, originalText: text, arTextTashkel: text, result: e ? e.text : '', ayaNumber: i });
  }
  send(c.res, 200, { tafaser });
}

const socials = (c) => { const s = data('socials'); send(c.res, 200, { facebook: s.facebook, youtube: s.youtube, twitter: s.twitter }); };

// Media items of every type, built from the sheikhs, suras and titles in data/media.json.
function catalog() {
  const m = data('media'), items = {};
  for (const [type, t] of Object.entries(m.types)) {
    items[type] = [];
    for (let i = 0; i < m.itemsPerType; i++) {
      const id = t.idBase + i + 1, sh = m.sheikhs[i % m.sheikhs.length];
      const q = t.withSura && m.suras[i % m.suras.length] ? QURAN[m.suras[i % m.suras.length] - 1] : null;
      const fromAya = q ? 1 + ((i * 3) % q.verses.length) : 0;
      const title = `${t.titles[i % t.titles.length]} ${i + 1}`;
      const file = `uploads/${type}/${id}.${t.ext}`;
      items[type].push({
        id, sheikhId: sh.id, sheikhName: sh.name, sheikhImagePath: `uploads/sheikhs/${sh.id}.png`,
        suraName: q ? q.name : '', title, fromAya, toAya: q ? Math.min(q.verses.length, fromAya + 4) : 0,
        videoPath: t.ext === 'mp4' ? file : '', mediaDownload: file, description: `${title} - ${sh.name}`,
        mediaPath: file, imagePath: `uploads/images/${id}.png`,
      });
    }
  }
  return items;
}

function mediaList(c, type, count, page) {
  if (count < 1 || page < 1) return send(c.res, 400, { error: 'countItemsInPage and page_number start at 1' });
  const filters = ['suraName', 'sheikhName', 'title'].map((k) => [k, (c.query.get(k) || '').trim().toLowerCase()]).filter(([, v]) => v);
  const found = catalog()[type].filter((m) => filters.every(([k, v]) => (m[k] || '').toLowerCase().includes(v)));
  send(c.res, 200, { searchResults: found.slice((page - 1) * count, page * count), pagesCount: Math.ceil(found.length / count) });
}

const REQUIRED = { emails: ['name', 'phoneNumber'], contactus: ['title', 'email', 'phone', 'name', 'message'] };
function receive(c, what) {
  let body;
  try { body = JSON.parse(c.body); } catch { return send(c.res, 400, { error: 'body is not JSON' }); }
  if (!body || typeof body !== 'object' || REQUIRED[what].some((k) => typeof body[k] !== 'string')) {
    return send(c.res, 400, { error: `expected string fields: ${REQUIRED[what].join(', ')}` });
  }
  fs.appendFileSync(`${STATE}/received.jsonl`, JSON.stringify({ time: new Date().toISOString(), endpoint: what, tls: Boolean(c.req.socket.encrypted), body }) + '\n');
  send(c.res, 200, { status: 'ok' });
}

const API = [
  ['GET', /^\/erabs\/no_tadbr$/, noTadbr],
  ['GET', /^\/erabs\/tadbraya\/(\d+)\/(\d+)\/(\d+)$/, tadbraya],
  ['GET', /^\/Tafsers\/tafaser_text$/, tafsers],
  ['GET', /^\/Tafsers\/tafseraya\/(\d+)\/(\d+)\/(\d+)\/(\d+)$/, tafseraya],
  ['GET', /^\/Socials$/, socials],
  ['GET', /^\/(videos|audios|versions|infographics)\/(\d+)\/(\d+)$/, mediaList],
  ['POST', /^\/(emails|contactus)$/, receive],
];
function api(c) {
  const method = c.req.method === 'HEAD' ? 'GET' : c.req.method;
  for (const [m, re, fn] of API) {
    const hit = re.exec(c.path);
    if (hit && m === method) return fn(c, ...hit.slice(1).map((x) => (/^\d+$/.test(x) ? Number(x) : x)));
  }
  notFound(c);
}

// ---------- reciters API (mp3quran.net) and files ----------
function reciterApi(c) {
  if (c.path !== '/api/verse/verse_ar.json' || c.req.method === 'POST') return notFound(c);
  send(c.res, 200, { reciters_verse: data('reciters') });
}

const PLACEHOLDER = {}; // by extension: { type, buf }, filled at start
function serveFile(c, ext) {
  const ph = PLACEHOLDER[ext];
  if (!ph) return notFound(c);
  const len = ph.buf.length, r = /^bytes=(\d*)-(\d*)$/.exec(c.req.headers.range || '');
  if (!r || (!r[1] && !r[2])) return send(c.res, 200, ph.buf, ph.type, { 'Accept-Ranges': 'bytes' });
  const start = r[1] ? Number(r[1]) : Math.max(0, len - Number(r[2]));
  const end = r[1] && r[2] ? Math.min(Number(r[2]), len - 1) : len - 1;
  if (start > end) return send(c.res, 416, '', ph.type, { 'Content-Range': `bytes */${len}` });
  send(c.res, 206, ph.buf.subarray(start, end + 1), ph.type, { 'Accept-Ranges': 'bytes', 'Content-Range': `bytes ${start}-${end}/${len}` });
}

// verse.mp3quran.net: <reciter folder from data/reciters.json>/SSSAAA.mp3 for an existing ayah.
function reciterAudio(c) {
  const m = /^(\/.*\/)(\d{3})(\d{3})\.mp3$/.exec(c.path);
  const folders = data('reciters').flatMap((r) => [r.audio_url_bit_rate_128, r.audio_url_bit_rate_64, r.audio_url_bit_rate_32_])
    .filter((u) => u && u !== '0').map((u) => new URL(u.replace(/^0http/, 'http'))).filter((u) => u.hostname === c.host).map((u) => u.pathname);
  if (c.req.method === 'POST' || !m || !folders.includes(m[1]) || !suraRange(Number(m[2]), Number(m[3]), Number(m[3]))) return notFound(c);
  serveFile(c, 'mp3');
}

// media.example, media-host.example, media-server.example: the files the media items name.
function mediaFiles(c) {
  const rel = c.path.replace(/^\/+/, ''); // the app sometimes asks for "//" + path
  const known = new Set(data('media').extraFiles);
  for (const list of Object.values(catalog())) {
    for (const it of list) for (const k of ['sheikhImagePath', 'mediaDownload', 'mediaPath', 'imagePath', 'videoPath']) if (it[k]) known.add(it[k]);
  }
  if (c.req.method === 'POST' || !known.has(rel)) return notFound(c);
  serveFile(c, rel.split('.').pop());
}

const HOSTS = {
  'tadabor.example': api, 'mp3quran.net': reciterApi, 'verse.mp3quran.net': reciterAudio,
  'media.example': mediaFiles, 'media-host.example': mediaFiles, 'media-server.example': mediaFiles,
};

function handle(req, res) {
  const host = (req.headers.host || '').replace(/:\d+$/, '').toLowerCase();
  const [rawPath, qs = ''] = req.url.split('?');
  const c = { req, res, host, query: new URLSearchParams(qs), body: '' };
  res.on('finish', () => fs.appendFileSync(`${STATE}/requests.log`, `${res.statusCode} ${req.method} ${host}${req.url}\n`));
  try { c.path = decodeURIComponent(rawPath); } catch { return send(res, 400, { error: 'bad path' }); }
  let size = 0;
  req.on('data', (d) => { size += d.length; if (size <= 65536) c.body += d; });
  req.on('end', () => {
    if (size > 65536) return send(res, 413, { error: 'body too large' });
    try { (HOSTS[host] || notFound)(c); } catch (e) { send(res, 500, { error: String(e.message) }); }
  });
}

// ---------- start: certificate, truststore, placeholders ----------
function run(cmd, args) {
  try { execFileSync(cmd, args, { stdio: ['ignore', 'ignore', 'pipe'], timeout: 120000 }); return true; } catch { return false; }
}

function makeCertificate() {
  const names = fs.readFileSync(`${HERE}/hosts`, 'utf8').split('\n').filter((l) => l.trim() && !l.startsWith('#'))
    .flatMap((l) => l.trim().split(/\s+/).slice(1));
  const key = `${STATE}/key.pem`, cert = `${STATE}/cert.pem`, store = `${STATE}/truststore.p12`, mark = `${STATE}/cert-hosts.txt`;
  const want = names.join(' ');
  const have = fs.existsSync(mark) ? fs.readFileSync(mark, 'utf8') : '';
  if (have === want && [key, cert, store].every((f) => fs.existsSync(f))) return { key: fs.readFileSync(key), cert: fs.readFileSync(cert) };
  for (const f of [key, cert, store, mark]) fs.rmSync(f, { force: true });
  execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-sha256', '-days', '3650', '-subj', '/CN=stub-server',
    '-keyout', key, '-out', cert, '-addext', 'subjectAltName=' + names.map((n) => 'DNS:' + n).join(',') + ',IP:127.0.0.1'], { stdio: ['ignore', 'ignore', 'pipe'] });
  const jh = process.env.JAVA_HOME, keytool = jh && fs.existsSync(`${jh}/bin/keytool`) ? `${jh}/bin/keytool` : 'keytool';
  execFileSync(keytool, ['-importcert', '-noprompt', '-alias', 'stub-server', '-file', cert, '-keystore', store,
    '-storetype', 'PKCS12', '-storepass', 'changeit'], { stdio: ['ignore', 'ignore', 'pipe'] });
  fs.writeFileSync(mark, want);
  return { key: fs.readFileSync(key), cert: fs.readFileSync(cert) };
}

const u32 = (n) => { const b = Buffer.alloc(4); b.writeUInt32BE(n >>> 0); return b; };
function crc32(buf) {
  let crc = ~0;
  for (const byte of buf) { crc ^= byte; for (let k = 0; k < 8; k++) crc = crc & 1 ? (crc >>> 1) ^ 0xedb88320 : crc >>> 1; }
  return ~crc >>> 0;
}
// A solid-colour RGB PNG; the pixels go into one stored (uncompressed) deflate block, so w*h stays small.
function png(w, h, rgb) {
  const raw = Buffer.alloc((w * 3 + 1) * h);
  for (let y = 0; y < h; y++) for (let x = 0; x < w; x++) raw.set(rgb, y * (w * 3 + 1) + 1 + x * 3);
  let a = 1, b = 0;
  for (const v of raw) { a = (a + v) % 65521; b = (b + a) % 65521; }
  const n = raw.length;
  const zlib = Buffer.concat([Buffer.from([0x78, 0x01, 1, n & 255, n >> 8, ~n & 255, (~n >> 8) & 255]), raw, u32((b << 16) | a)]);
  const chunk = (type, d) => Buffer.concat([u32(d.length), Buffer.from(type), d, u32(crc32(Buffer.concat([Buffer.from(type), d])))]);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]),
    chunk('IHDR', Buffer.concat([u32(w), u32(h), Buffer.from([8, 2, 0, 0, 0])])), chunk('IDAT', zlib), chunk('IEND', Buffer.alloc(0))]);
}
// One second of a quiet 440 Hz tone, 8 kHz mono 16-bit PCM.
function wav(rate = 8000) {
  const buf = Buffer.alloc(44 + rate * 2);
  buf.write('RIFF', 0); buf.writeUInt32LE(36 + rate * 2, 4); buf.write('WAVEfmt ', 8); buf.writeUInt32LE(16, 16);
  buf.writeUInt16LE(1, 20); buf.writeUInt16LE(1, 22); buf.writeUInt32LE(rate, 24); buf.writeUInt32LE(rate * 2, 28);
  buf.writeUInt16LE(2, 32); buf.writeUInt16LE(16, 34); buf.write('data', 36); buf.writeUInt32LE(rate * 2, 40);
  for (let i = 0; i < rate; i++) buf.writeInt16LE(Math.round(6000 * Math.sin((2 * Math.PI * 440 * i) / rate)), 44 + i * 2);
  return buf;
}

function makePlaceholders() {
  const img = `${STATE}/placeholder.png`, mp3 = `${STATE}/placeholder.mp3`, wv = `${STATE}/placeholder.wav`, mp4 = `${STATE}/placeholder.mp4`;
  fs.writeFileSync(img, png(64, 64, [0x79, 0x07, 0x29]));
  PLACEHOLDER.png = { type: 'image/png', buf: fs.readFileSync(img) };
  // A real MP3 when ffmpeg or sox can make one, else a WAV served for .mp3 names.
  if (!fs.existsSync(mp3) && !run('ffmpeg', ['-y', '-loglevel', 'error', '-f', 'lavfi', '-i', 'sine=frequency=440:duration=1', '-ac', '1', mp3])
    && !run('sox', ['-n', mp3, 'synth', '1', 'sine', '440'])) fs.rmSync(mp3, { force: true });
  if (fs.existsSync(mp3) && fs.statSync(mp3).size > 0) PLACEHOLDER.mp3 = { type: 'audio/mpeg', buf: fs.readFileSync(mp3) };
  else { fs.writeFileSync(wv, wav()); PLACEHOLDER.mp3 = { type: 'audio/wav', buf: fs.readFileSync(wv) }; }
  // Video only when ffmpeg can make it; otherwise .mp4 paths answer 404.
  if (!fs.existsSync(mp4) && !run('ffmpeg', ['-y', '-loglevel', 'error', '-f', 'lavfi', '-i', 'color=c=0x790729:s=160x120:d=2:r=10',
    '-pix_fmt', 'yuv420p', '-movflags', '+faststart', mp4])) fs.rmSync(mp4, { force: true });
  if (fs.existsSync(mp4) && fs.statSync(mp4).size > 0) PLACEHOLDER.mp4 = { type: 'video/mp4', buf: fs.readFileSync(mp4) };
}

fs.mkdirSync(STATE, { recursive: true });
const tls = makeCertificate();
makePlaceholders();
console.error(`stub-server: state in ${STATE}; audio ${PLACEHOLDER.mp3.type}; video ${PLACEHOLDER.mp4 ? 'video/mp4' : '404 (no ffmpeg)'}`);
let listening = 0;
for (const [server, port] of [[http.createServer(handle), HTTP_PORT], [https.createServer(tls, handle), HTTPS_PORT]]) {
  server.on('error', (e) => { console.error(`stub-server: ${e.message}`); process.exit(1); });
  server.listen(port, '127.0.0.1', () => { if (++listening === 2) console.log('stub-server ready'); });
}
process.on('SIGTERM', () => process.exit(0));
process.on('SIGINT', () => process.exit(0));
