/*
 * Shared script of the mushaf pages (assets/moshuf/pageNNN.html, generated at build time).
 * MoshufPagerAdapter calls these functions wrapped in alert(...), so each returns a short string.
 * Page structure: .content > .sura-head > .sura-name, .basmala, p.ayat > span.aya#SURA-AYAH > span.num
 * Plain ES5 so that old WebViews run it too.
 */
(function () {
  function all(selector) {
    return document.querySelectorAll(selector);
  }

  function setStyle(selector, prop, value) {
    var list = all(selector);
    for (var i = 0; i < list.length; i++) list[i].style[prop] = value || '';
    return list.length;
  }

  // Finds the ayah element around a touched node.
  function ayahOf(node) {
    while (node && node !== document) {
      if (node.className && (' ' + node.className + ' ').indexOf(' aya ') >= 0) return node;
      node = node.parentNode;
    }
    return null;
  }

  // Tells the app which ayah was touched, so that its long-press handler can highlight it.
  function onTouch(event) {
    var aya = ayahOf(event.target);
    if (aya && typeof AndroidInterface !== 'undefined') AndroidInterface.showToast(aya.id);
  }

  document.addEventListener('touchstart', onTouch, true);
  document.addEventListener('mousedown', onTouch, true);
  document.addEventListener('click', onTouch, true);

  // Text sizes: line height, content width, ayah font size, ayah-number font size.
  window.setSizes = function (lineHeight, width, fontSize, numberSize) {
    setStyle('.content', 'width', width);
    setStyle('.ayat', 'lineHeight', lineHeight);
    setStyle('.ayat', 'fontSize', fontSize);
    setStyle('.basmala', 'fontSize', fontSize);
    setStyle('.num', 'fontSize', numberSize);
    return 'setSizes';
  };

  // Size of the page content block.
  window.setContentSize = function (height, width) {
    setStyle('.content', 'height', height);
    setStyle('.content', 'width', width);
    return 'setContentSize';
  };

  // Sura heading: frame width, frame height, sura-name font size, basmala font size.
  window.setHeaderSizes = function (width, height, nameSize, basmalaSize) {
    setStyle('.sura-head', 'width', width);
    setStyle('.sura-head', 'minHeight', height);
    setStyle('.sura-head', 'lineHeight', height);
    setStyle('.sura-name', 'fontSize', nameSize);
    setStyle('.basmala', 'fontSize', basmalaSize);
    return 'setHeaderSizes';
  };

  window.setSuraNameFontSizes = function (size) {
    setStyle('.sura-name', 'fontSize', size);
    return 'setSuraNameFontSizes';
  };

  window.changeAyaNumbersColor = function (color) {
    setStyle('.num', 'color', color);
    return 'changeAyaNumbersColor';
  };

  window.changeAyatColor = function (color) {
    setStyle('.aya', 'color', color);
    setStyle('.basmala', 'color', color);
    return 'changeAyatColor';
  };

  // Decorations: sura headings and the rub el hizb / sajda signs.
  window.changeSymbolsColor = function (color) {
    setStyle('.sura-head', 'color', color);
    setStyle('.sura-head', 'borderColor', color);
    setStyle('.sym', 'color', color);
    return 'changeSymbolsColor';
  };

  // Colours the number of one ayah (marks the ayat chosen for tadabbor).
  window.changeAyaNumbersColor2 = function (color, sura, ayah) {
    var aya = document.getElementById(sura + '-' + ayah);
    var nums = aya ? aya.getElementsByClassName('num') : [];
    for (var i = 0; i < nums.length; i++) nums[i].style.color = color;
    return 'changeAyaNumbersColor2 ' + sura + '-' + ayah + (aya ? '' : ' not on page');
  };

  window.removeHighlight = function () {
    var list = all('.highlight');
    for (var i = 0; i < list.length; i++) {
      list[i].className = (' ' + list[i].className + ' ').replace(' highlight ', ' ').replace(/^\s+|\s+$/g, '');
    }
    return 'removeHighlight';
  };

  // Highlights the ayah whose id is "sura-ayah".
  window.hightLightColor = function (key) {
    var aya = document.getElementById(key);
    if (!aya) return 'hightLightColor ' + key + ' not on page';
    if ((' ' + aya.className + ' ').indexOf(' highlight ') < 0) aya.className += ' highlight';
    return 'hightLightColor ' + key;
  };
})();
