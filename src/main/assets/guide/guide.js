// Calls into the JsToJava bridge of CameraConnectGuideActivity.
function bridge() { return window.JsToJava; }
function log(s) { if (bridge()) bridge().debugLog(s); }
function startPage(name) {
    if (bridge()) document.documentElement.lang = bridge().getLocaleLanguage();
    log('guide page ' + name);
}
function choose(setter, value, next) {
    if (bridge()) bridge()[setter](value);
    location.href = next;
}
function value(getter, fallback) {
    try { return bridge() ? String(bridge()[getter]()) : fallback; } catch (e) { return fallback; }
}
