// Bridge injected by PlayableView ahead of the playable's own markup. It offers the page a small
// MRAID-style API and forwards what the page reports to the app through DonkeyPlayableNative.
(function () {
  var native = window.DonkeyPlayableNative;
  var listeners = {};
  var state = { viewable: false, width: 0, height: 0, ready: false };

  function post(message) {
    if (native && typeof native.postMessage === 'function') native.postMessage(String(message));
  }

  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    (listeners[event] || []).slice().forEach(function (fn) {
      try { fn.apply(null, args); } catch (e) { /* a page listener may throw; ignore it */ }
    });
  }

  // Called by PlayableView.update(): visibility and viewport size in dp.
  window.__donkeyPlayable = {
    update: function (visible, widthDp, heightDp) {
      var changed = state.viewable !== !!visible;
      state.viewable = !!visible;
      state.width = widthDp;
      state.height = heightDp;
      if (!state.ready) {
        state.ready = true;
        fire('ready');
      }
      fire('sizeChange', widthDp, heightDp);
      if (changed) fire('viewableChange', state.viewable);
    }
  };

  window.mraid = {
    getVersion: function () { return '1.0'; },
    getState: function () { return state.ready ? 'default' : 'loading'; },
    isViewable: function () { return state.viewable; },
    getPlacementType: function () { return 'interstitial'; },
    addEventListener: function (event, fn) {
      (listeners[event] = listeners[event] || []).push(fn);
      if (event === 'ready' && state.ready) fn();
    },
    removeEventListener: function (event, fn) {
      var list = listeners[event] || [];
      var i = list.indexOf(fn);
      if (i >= 0) list.splice(i, 1);
    },
    // The click-through target is chosen by the app, so the url argument is not forwarded.
    open: function () { post('open'); },
    close: function () { post('completed'); },
    useCustomClose: function () {}
  };

  // Extra reports a playable can make: engagement, completion and gameplay evidence.
  window.donkeyPlayable = {
    engaged: function () { post('engaged'); },
    completed: function () { post('completed'); },
    evidence: function (data) { post(JSON.stringify(data)); }
  };
})();
