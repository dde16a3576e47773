// Page functions the beans call with PrimeFaces.current().executeScript(...) (student side and login).
var iconmode = 'pi', lettoToken = '', lettoDontLeave = false, lettoSizeLeave = false, lettoAnswer = null;

// MathJax is not served here: typesetting calls of the beans are accepted and do nothing.
if (!window.MathJax) window.MathJax = {Hub: {Queue: function () {}}};

function setLocale(lang) { PrimeFaces.settings.locale = lang; }

function getToken() { return lettoToken; }

// The question of the current detail is rendered by the server: refresh the page parts that show it.
function loadTestDetail(id, token) { lettoToken = token; refreshMain(); }

function fullscreen() { var e = document.documentElement; if (e.requestFullscreen) e.requestFullscreen(); }

// Leaving the window during a test that forbids it ends the attempt (tests.windowChange).
window.addEventListener('blur', function () { if (lettoDontLeave) windowChange(); });
window.addEventListener('resize', function () { if (lettoDontLeave && lettoSizeLeave) windowChange(); });

// Turns the choice lists of the question HTML into inputs and fills in the stored answer.
function prepareQuestion() {
    var q = document.getElementById('question'), a = q.getAttribute('data-answer');
    var old = a ? (JSON.parse(a).antwort || {}) : {}, li = q.querySelectorAll('ul[data-sq] li'), i, n;
    for (i = 0; i < li.length; i++) {
        var sq = li[i].parentNode.getAttribute('data-sq'), v = ';' + (old[sq] || '') + ';', t = li[i].textContent;
        n = document.createElement('input');
        if (li[i].parentNode.className === 'answers') {
            n.type = 'checkbox'; n.value = t; n.checked = v.indexOf(';' + t + ';') >= 0;
            li[i].insertBefore(n, li[i].firstChild);
        } else {
            t = t.replace(/ = \?$/, ''); li[i].textContent = t + ' = ';
            n.type = 'text'; n.setAttribute('data-left', t);
            var m = v.match(new RegExp(';' + t.replace(/[.*+?^${}()|[\]\\]/g, '\\$&') + '=([^;]*)'));
            n.value = m ? m[1] : '';
            li[i].appendChild(n);
        }
    }
    n = q.querySelectorAll('input[type=text][name]');
    for (i = 0; i < n.length; i++) n[i].value = old[n[i].name] || '';
}

// Request parameter "answer": the TestAntwortDto JSON {idDetail, antwort: {subquestion: value}}.
function answerParams() {
    var q = document.getElementById('question'), a = {}, i, n = q.querySelectorAll('input[type=text][name]');
    for (i = 0; i < n.length; i++) a[n[i].name] = n[i].value;
    n = q.querySelectorAll('ul[data-sq] input');
    for (i = 0; i < n.length; i++) {
        var sq = n[i].parentNode.parentNode.getAttribute('data-sq');
        var v = n[i].type === 'checkbox' ? (n[i].checked ? n[i].value : null) : n[i].getAttribute('data-left') + '=' + n[i].value;
        if (v !== null) a[sq] = a[sq] ? a[sq] + ';' + v : v;
    }
    lettoAnswer = {idDetail: +q.getAttribute('data-id'), antwort: a};
    return [{name: 'answer', value: JSON.stringify(lettoAnswer)}];
}

// After a save: the question list gets the stored answer with its rating (live score, tests.informQuestionList).
function informList() {
    var a = lettoAnswer, s = document.querySelector('span[data-id="' + a.idDetail + '"]');
    if (!s || !s.getAttribute('data-bewertung')) return;
    a.points = +s.getAttribute('data-points'); a.bewertung = s.getAttribute('data-bewertung');
    informQuestionList([{name: 'idTd', value: a.idDetail}, {name: 'answer', value: JSON.stringify(a)}]);
}
