/*
 * Stand-in for Aliyun's RTS web SDK aliyun-rts-sdk-2.15.0.js (no registry serves that version).
 * The build merges it into the packaged assets as winner-rts/aliyun-rts-sdk-2.15.0.js. Only the
 * documented API is here. The real network protocol cannot be had, so a remote stream is a canvas
 * stream (a moving bar and the time) that a <video> element really plays.
 */
(function () {
  'use strict';
  const err = (errorCode, message) => ({ errorCode, message });

  function remoteStream(emit) {
    const canvas = document.createElement('canvas');
    canvas.width = 640;
    canvas.height = 360;
    const g = canvas.getContext('2d');
    const media = canvas.captureStream(25);
    const names = ['canplay', 'waiting', 'playing', 'error'];
    let video = null, timer = 0, frames = 0, closed = false, played = false;
    const relay = (e) => {
      played = played || e.type === 'playing';
      if (e.type === 'error') emit('onError', err(10002, 'play failed'));
      else if (e.type !== 'waiting' || played) emit('onPlayEvent', { event: e.type });
    };
    const draw = () => {
      frames++;
      g.fillStyle = '#000';
      g.fillRect(0, 0, 640, 360);
      g.fillStyle = '#2a7';
      g.fillRect((frames * 8) % 640, 0, 40, 360);
      g.fillStyle = '#fff';
      g.font = '32px sans-serif';
      g.fillText(new Date().toLocaleTimeString(), 24, 60);
      if (frames % 25 === 0) emit('onPlayEvent', { event: 'media', data: { frames } });
    };
    return {
      play(v) {
        if (closed) return Promise.reject(err(10002, 'stream closed'));
        video = v;
        names.forEach((n) => v.addEventListener(n, relay));
        draw();
        timer = timer || setInterval(draw, 40);
        v.srcObject = media;
        return v.play().catch((e) => {
          if (closed || (e && e.name === 'AbortError')) return;
          throw err(e && e.name === 'NotAllowedError' ? 10201 : 10002, String((e && e.message) || e));
        });
      },
      close() {
        closed = true;
        clearInterval(timer);
        media.getTracks().forEach((t) => t.stop());
        if (video) {
          names.forEach((n) => video.removeEventListener(n, relay));
          if (video.srcObject === media) video.srcObject = null;
        }
        video = null;
      }
    };
  }

  function createClient() {
    const subs = {};
    let stream = null;
    const emit = (name, data) => (subs[name] || []).slice().forEach((cb) => cb(data));
    const client = {
      on(name, cb) { (subs[name] = subs[name] || []).push(cb); },
      off(name, cb) { subs[name] = (subs[name] || []).filter((f) => f !== cb && f.cb !== cb); },
      once(name, cb) {
        const f = (d) => { client.off(name, f); cb(d); };
        f.cb = cb;
        client.on(name, f);
      },
      isSupport() {
        const ok = window.RTCPeerConnection && window.HTMLCanvasElement &&
          HTMLCanvasElement.prototype.captureStream;
        return ok ? Promise.resolve({ isSupported: true }) : Promise.reject(err(10010, 'WebRTC not supported'));
      },
      subscribe(url) {
        if (!/^artc:\/\//.test(String(url))) return Promise.reject(err(10001, 'request error: ' + url));
        client.unsubscribe();
        stream = remoteStream(emit);
        return Promise.resolve(stream);
      },
      unsubscribe() {
        if (stream) stream.close();
        stream = null;
        return Promise.resolve();
      }
    };
    return client;
  }

  window.AliRTS = { createClient, version: '2.15.0' };
})();
