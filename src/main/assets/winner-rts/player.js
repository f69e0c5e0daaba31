/*
 * Plays one artc:// source with the RTS web SDK into the page's <video> and reports to the host
 * through window.WinnerRts.playback(json): firstframe, progress, buffering, error and ended.
 */
(function () {
  'use strict';
  let current = null;

  function send(o) {
    if (window.WinnerRts) window.WinnerRts.playback(JSON.stringify(o));
  }

  // Runs fn and routes a throw or a rejected promise to onErr.
  function attempt(fn, onErr) {
    try {
      const r = fn();
      if (r && typeof r.then === 'function') r.then(null, onErr);
    } catch (e) {
      onErr(e);
    }
  }

  function stop() {
    const s = current;
    current = null;
    if (!s) return;
    s.live = false;
    clearInterval(s.timer);
    s.offs.forEach((off) => off());
    if (s.client) attempt(() => s.client.unsubscribe(), () => {});
    const v = s.video;
    v.pause();
    v.srcObject = null;
    v.removeAttribute('src');
    v.load();
  }

  function start(source, paused) {
    stop();
    const video = document.querySelector('video');
    const s = { video, paused: !!paused, live: true, timer: 0, offs: [], client: null,
      remote: null, played: false, first: false, failed: false, last: null };
    current = s;
    const emit = (o) => { if (s.live && current === s) send(o); };
    const fail = (e) => {
      if (s.failed || !s.live) return;
      s.failed = true;
      const code = Number(e && e.errorCode);
      emit({ type: 'error', code: Number.isFinite(code) ? code : 10002 });
    };
    const listen = (target, name, fn) => {
      target.addEventListener(name, fn);
      s.offs.push(() => target.removeEventListener(name, fn));
    };
    const sample = () => {
      const q = video.getVideoPlaybackQuality && video.getVideoPlaybackQuality();
      return q && { t: performance.now(), total: q.totalVideoFrames, dropped: q.droppedVideoFrames };
    };
    const checkFirst = () => {
      if (s.first || video.videoWidth <= 0 || video.readyState < 2) return;
      s.first = true;
      emit({ type: 'firstframe', width: video.videoWidth, height: video.videoHeight });
      s.last = sample();
    };

    listen(video, 'loadeddata', checkFirst);
    listen(video, 'playing', () => { if (s.first) s.last = sample(); else checkFirst(); });
    listen(video, 'resize', checkFirst);
    listen(video, 'ended', () => emit({ type: 'ended' }));
    s.timer = setInterval(() => {
      if (!s.first || video.paused || video.ended) { s.last = null; return; }
      const now = sample();
      const last = s.last;
      if (last && now && now.t - last.t < 500) return;
      s.last = now;
      if (!now || !last) return;
      const dropped = Math.max(0, now.dropped - last.dropped);
      const shown = Math.max(0, now.total - last.total - dropped);
      emit({ type: 'progress', fps: Math.round(shown * 10000 / (now.t - last.t)) / 10,
        droppedFrames: dropped });
    }, 1000);
    s.resume = () => {
      if (s.played) {
        attempt(() => video.play(), (e) => { if (e && e.name === 'NotAllowedError') fail({ errorCode: 10201 }); });
      } else if (s.remote) {
        s.played = true;
        attempt(() => s.remote.play(video), fail);
      }
    };

    let client;
    try {
      client = s.client = window.AliRTS.createClient();
    } catch (e) {
      fail(e);
      return;
    }
    const onError = (e) => fail(e);
    const onPlayEvent = (e) => { if (e && e.event === 'waiting') emit({ type: 'buffering', reconnecting: 1 }); };
    client.on('onError', onError);
    client.on('onPlayEvent', onPlayEvent);
    s.offs.push(() => { client.off('onError', onError); client.off('onPlayEvent', onPlayEvent); });

    client.isSupport({ isReceiveVideo: true })
      .then(() => (s.live ? client.subscribe(source) : null))
      .then((remote) => {
        if (!s.live) {
          if (remote) attempt(() => client.unsubscribe(), () => {});
          return;
        }
        s.remote = remote;
        if (!s.paused) s.resume();
      })
      .catch(fail);
  }

  function setPaused(paused) {
    const s = current;
    if (!s) return;
    s.paused = !!paused;
    if (s.paused) s.video.pause();
    else s.resume();
  }

  window.WinnerPlayer = { start, setPaused, stop };
})();
