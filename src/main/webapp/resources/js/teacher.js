// Page functions of the teacher pages (main.jsf, edit.jsf) that the beans call.
var msg = false, copyPasteInWindow = false, copyPaste = false, keysBound = false, iconmode = 'pi', fullPath = '', locale = 'de';
function el(id) { return document.getElementById(id) || document.querySelector('[id$=":' + id + '"]'); }
if (typeof openDialog !== 'function') window.openDialog = function (w) { PF(w).show(); };
if (typeof setLocale !== 'function') window.setLocale = function (l) { locale = l; };
if (typeof window.scrollTo !== 'function' || /native code/.test(window.scrollTo)) window.scrollTo = function (id, panel) {
    var p = $(panel), n = p.find('.ui-state-highlight').first();
    if (n.length) p.scrollTop(p.scrollTop() + n.position().top - p.height() / 2);
};
function openDialogWithHelp(w, typ) { PF(w).show(); }
function questListEventEnd() { if (PF('statusDialog')) PF('statusDialog').hide(); }
function enableEditor(b) { $('#ckEditForm_qText,#ckEditFeedbackForm_qText,#editorMaxima').prop('readonly', !b); }
function unblock_screen() { questListEventEnd(); }
function initQuestion(lang, ip) { locale = lang; fullPath = ip; }
function showQuestionToken(b) { $('#mainQuestion').toggle(b); }
function bindKeys() { keysBound = true; }
function bindCopyPasteKeys(b) { copyPaste = b == 1; }
function hideWebsocketPanel() { if (PF('showWebSocket')) PF('showWebSocket').hide(); }
function redirectExternalLink() { window.open(el('redir:redirectButt').href, '_blank'); }
function openHelpInBrowser(typ) { window.open('https://www.google.com/search?q=' + encodeURIComponent(typ), '_blank'); }
function delImageTag() { var e = el('ckEditForm_qText'); if (e) { e.value = e.value.replace(/\[IMG\d+\]/, ''); $(e).trigger('change'); } }
function insertWord(id, text) {
    var e = el(id); if (!e) return;
    var p = e.selectionStart == null ? e.value.length : e.selectionStart;
    e.value = e.value.slice(0, p) + text + e.value.slice(p);
    $(e).trigger('change');
}
function insIMG_Tag(tag, id) { insertWord(id, tag); }
function setEditorValue(id, text) { var e = el(id); if (e) e.value = text; }
function setAceEditorValue(id, text) { setEditorValue(id, text); }
function initPluginContextMenues(piDef) { window.pluginMenu = piDef ? piDef.split('<--->') : []; }
// keys: ctrl+c/x/v on the selected tree or list entry, arrow up/down in the question list
$(document).on('keydown', function (e) {
    if ($(e.target).is('input,textarea,select')) return;
    if (copyPaste && (e.ctrlKey || e.metaKey) && window['tbKey_' + e.key]) { window['tbKey_' + e.key](); e.preventDefault(); }
    else if (keysBound && window.selQuestionKey && (e.key == 'ArrowUp' || e.key == 'ArrowDown')) { selQuestionKey([{name: 'd', value: e.key == 'ArrowUp' ? -1 : 1}]); e.preventDefault(); }
});
// pasting an image into a text area sends it to editQuestion.uploadClip
$(document).on('paste', '#ckEditForm_qText,#ckEditFeedbackForm_qText', function (e) {
    var it = [].find.call((e.originalEvent.clipboardData || {}).items || [], function (i) { return i.type.indexOf('image') == 0; });
    if (!it) return;
    var r = new FileReader(), t = this;
    r.onload = function () { uploadClip([{name: 'id', value: t.id}, {name: 'val', value: r.result}, {name: 'index', value: t.id == 'ckEditForm_qText' ? 0 : 1}, {name: 'mode', value: 'ckedit'}]); };
    r.readAsDataURL(it.getAsFile()); e.preventDefault();
});
