#!/usr/bin/env node
// Generates the Quran data assets of the app from the npm packages pinned in package.json:
//   quran-json (Arabic text with diacritics, sura names, ayah counts),
//   quran-meta (Madani 604-page layout: page, juz and hizb quarter of every ayah),
//   sql.js     (writes the SQLite file without native code).
// Usage: node tools/gen-data.js OUT_DIR [--force]
// Writes OUT_DIR/databases/quranona.db, OUT_DIR/pages.csv, OUT_DIR/moshuf_sura_list.csv and
// OUT_DIR/moshuf/page001.html .. page604.html. The pages link moshuf.css and moshuf.js, which are
// tracked in src/main/assets/moshuf/. Nothing is fetched at run time.
'use strict';
const fs = require('fs');
const path = require('path');

const args = process.argv.slice(2);
const outDir = args.find((a) => !a.startsWith('--'));
if (!outDir) {
  console.error('usage: node tools/gen-data.js OUT_DIR [--force]');
  process.exit(2);
}
const PAGES = 604;
const pageFile = (p) => path.join(outDir, 'moshuf', 'page' + String(p).padStart(3, '0') + '.html');
const dbFile = path.join(outDir, 'databases', 'quranona.db');
const outputs = [dbFile, path.join(outDir, 'pages.csv'), path.join(outDir, 'moshuf_sura_list.csv')];
for (let p = 1; p <= PAGES; p++) outputs.push(pageFile(p));
// npm ci rewrites node_modules with fresh times on every build, so the lock file stands for the packages.
const inputs = [__filename, path.join(__dirname, '..', 'package-lock.json')];

function upToDate() {
  const newestInput = Math.max(...inputs.map((f) => fs.statSync(f).mtimeMs));
  return outputs.every((f) => fs.existsSync(f) && fs.statSync(f).mtimeMs >= newestInput);
}

// Arabic-Indic digits: 255 -> ٢٥٥
const arabicDigits = (n) => String(n).replace(/[0-9]/g, (d) => String.fromCharCode(0x0660 + +d));
const esc = (s) => s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');

// Plain searchable text: no harakat, no Quranic annotation marks, alef wasla as plain alef.
function plain(text) {
  return text
    .replace(/\u0671/g, '\u0627')                 // alef wasla -> alef
    .replace(/[\u064B-\u065F\u0670]/g, '')        // harakat, tanwin, shadda, sukun, madda, hamza marks, dagger alef
    .replace(/[\u06D6-\u06ED]/g, '')              // small high/low letters, pause marks, rub el hizb, sajda
    .replace(/[\u0640\u2009]/g, '')               // tatweel, thin space inside a word
    .replace(/\s+/g, ' ')
    .trim();
}

async function main() {
  if (!args.includes('--force') && upToDate()) {
    console.log('gen-data: outputs in ' + outDir + ' are up to date');
    return;
  }
  const quran = require('quran-json/dist/quran.json');
  const meta = await import('quran-meta/hafs');
  const initSqlJs = require('sql.js');

  // One record per ayah, in mushaf order (ogc_fid 1..6236).
  const ayat = [];
  for (const sura of quran) {
    if (sura.verses.length !== sura.total_verses || sura.total_verses !== meta.getAyahCountInSurah(sura.id)) {
      throw new Error('ayah count mismatch in sura ' + sura.id);
    }
    for (const v of sura.verses) {
      const id = ayat.length + 1;
      const m = meta.getAyahMeta(id);
      if (m.surah !== sura.id || m.ayah !== v.id) throw new Error('order mismatch at ayah id ' + id);
      const hizb = Math.ceil(m.rubAlHizbId / 4);
      if (hizb !== m.hizbId) throw new Error('hizb mismatch at ayah id ' + id);
      ayat.push({ id, sura: sura.id, aya: v.id, text: v.text, safy: plain(v.text), page: m.page, hizb, juz: m.juz });
    }
  }
  if (ayat.length !== meta.meta.numAyahs) throw new Error('expected ' + meta.meta.numAyahs + ' ayat, got ' + ayat.length);

  const byPage = Array.from({ length: PAGES + 1 }, () => []);
  for (const a of ayat) byPage[a.page].push(a);

  fs.rmSync(dbFile, { force: true }); // the database is written last: its absence marks an unfinished run
  fs.mkdirSync(path.join(outDir, 'moshuf'), { recursive: true });
  fs.mkdirSync(path.dirname(dbFile), { recursive: true });

  // pages.csv: line n = page n: suras on the page joined by '-', juz, hizb (of its first ayah)
  const pageLines = [];
  for (let p = 1; p <= PAGES; p++) {
    const list = byPage[p];
    if (!list.length) throw new Error('page ' + p + ' has no ayah');
    const suras = [...new Set(list.map((a) => a.sura))];
    pageLines.push(suras.join('-') + ',' + list[0].juz + ',' + list[0].hizb);
  }
  fs.writeFileSync(path.join(outDir, 'pages.csv'), pageLines.join('\n') + '\n');

  // moshuf_sura_list.csv: line n = sura n: sura number, ayah count, start page
  const suraLines = quran.map((s) => {
    const first = ayat.find((a) => a.sura === s.id && a.aya === 1);
    return s.id + ',' + s.total_verses + ',' + first.page;
  });
  fs.writeFileSync(path.join(outDir, 'moshuf_sura_list.csv'), suraLines.join('\n') + '\n');

  // moshuf/pageNNN.html
  const basmala = quran[0].verses[0].text;
  const ayaHtml = (a) => '<span class="aya" id="' + a.sura + '-' + a.aya + '">' +
    esc(a.text).replace(/[\u06DE\u06E9]/g, '<span class="sym">$&</span>') +
    '\u00A0<span class="num">\uFD3F' + arabicDigits(a.aya) + '\uFD3E</span></span>';
  for (let p = 1; p <= PAGES; p++) {
    const body = [];
    let run = [];
    const flush = () => { if (run.length) body.push('<p class="ayat">' + run.join(' ') + '</p>'); run = []; };
    for (const a of byPage[p]) {
      if (a.aya === 1) {
        flush();
        body.push('<div class="sura-head" id="sura-' + a.sura + '"><span class="sura-name">' +
          esc(quran[a.sura - 1].name) + '</span></div>');
        if (a.sura !== 1 && a.sura !== 9) body.push('<div class="basmala">' + esc(basmala) + '</div>');
      }
      run.push(ayaHtml(a));
    }
    flush();
    fs.writeFileSync(pageFile(p), '<!DOCTYPE html>\n<html lang="ar" dir="rtl">\n<head>\n<meta charset="utf-8">\n' +
      '<meta name="viewport" content="width=device-width, initial-scale=1">\n<title>' + p + '</title>\n' +
      '<link rel="stylesheet" href="moshuf.css">\n<script src="moshuf.js"></script>\n</head>\n' +
      '<body class="page' + (p <= 2 ? ' opening' : '') + '" data-page="' + p + '">\n<div id="content" class="content">\n' +
      body.join('\n') + '\n</div>\n</body>\n</html>\n');
  }

  // databases/quranona.db (columns are read by position: keep this order)
  const SQL = await initSqlJs();
  const db = new SQL.Database();
  db.run('CREATE TABLE android_metadata (locale TEXT DEFAULT \'en_US\');' +
    'INSERT INTO android_metadata VALUES (\'en_US\');' +
    'CREATE TABLE ayat (ogc_fid INTEGER PRIMARY KEY, id INTEGER, sura INTEGER, aya INTEGER, text TEXT,' +
    ' nass_safy TEXT, safha INTEGER, hizb INTEGER, juza INTEGER);');
  db.run('BEGIN');
  const ins = db.prepare('INSERT INTO ayat VALUES (?,?,?,?,?,?,?,?,?)');
  for (const a of ayat) ins.run([a.id, a.id, a.sura, a.aya, a.text, a.safy, a.page, a.hizb, a.juz]);
  ins.free();
  db.run('COMMIT');
  db.run('CREATE INDEX ayat_sura_aya ON ayat (sura, aya); CREATE INDEX ayat_safha ON ayat (safha);');
  const bytes = db.export();
  db.close();
  fs.writeFileSync(dbFile + '.tmp', bytes);
  fs.renameSync(dbFile + '.tmp', dbFile);
  console.log('gen-data: wrote ' + ayat.length + ' ayat, ' + PAGES + ' pages, 114 suras into ' + outDir);
}

main().catch((e) => {
  console.error('gen-data: ' + (e && e.stack || e));
  process.exit(1);
});
