// A stand-in for the CMS server (not rebuilt), for runs and tests on loopback only.
// It answers the app's REST paths (config/AppConfig.kt) from the devices, programs, jobs and media files
// it holds, records every request it receives, and speaks Socket.IO (event "signage.app.message") to
// registered devices. Its operator (a run or a test) drives it through JSON calls under /_control/.
// Start: node stubs/cms/server.js [--port N] [--media-dir DIR]   (port 0 picks a free port)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const crypto = require('crypto');
const { Server } = require('socket.io');

const EVENT = 'signage.app.message';
const arg = (name, dflt) => { const i = process.argv.indexOf(name); return i > 0 ? process.argv[i + 1] : dflt; };
const uuid = () => crypto.randomUUID();
const sha256 = (buf) => crypto.createHash('sha256').update(buf).digest('hex');
const now = () => new Date().toISOString();

// ---- state ----
const devices = new Map();   // serial_no -> device record
const programs = new Map();  // serial_no or '*' -> list of /program/list/v3 items
const media = new Map();     // file name -> { bytes, sha256, type, meta }
const uploads = new Map();   // /upload/... path -> bytes received by PUT
const commands = new Map();  // command_id -> { event, serial_no, data, acks, callbacks }
const jobs = new Map();      // job_id -> { kind: 'prefetch'|'app', serial_no, acks, callbacks }
const sockets = new Map();   // serial_no -> socket.io socket of the registered device
let records = [];            // every request received (REST and socket messages)
let seq = 0, nextDeviceId = 1, down = null, clockOffsetMs = 0, base = '';

const TYPES = { png: 'image/png', jpg: 'image/jpeg', jpeg: 'image/jpeg', gif: 'image/gif', mp4: 'video/mp4',
  webm: 'video/webm', apk: 'application/vnd.android.package-archive', gz: 'application/gzip' };

// A solid-colour PNG, so generated images decode.
const CRC = Array.from({ length: 256 }, (_, n) => { for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1; return n >>> 0; });
const crc32 = (b) => { let c = ~0; for (const x of b) c = CRC[(c ^ x) & 255] ^ (c >>> 8); return ~c >>> 0; };
function png(w, h, color) {
  const chunk = (t, d) => { const td = Buffer.concat([Buffer.from(t), d]); const b = Buffer.alloc(8 + d.length + 4);
    b.writeUInt32BE(d.length, 0); td.copy(b, 4); b.writeUInt32BE(crc32(td), 8 + d.length); return b; };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 2;
  const rgb = Buffer.from((color || '#3366cc').replace('#', ''), 'hex');
  const row = Buffer.concat([Buffer.alloc(1), ...Array(w).fill(rgb)]);
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(h).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

function addMedia(m) {
  const bytes = m.path ? fs.readFileSync(m.path) : m.base64 != null ? Buffer.from(m.base64, 'base64')
    : m.text != null ? Buffer.from(m.text) : m.png ? png(m.png.width || 64, m.png.height || 36, m.png.color)
    : crypto.randomBytes(m.size || 1024);
  const name = m.name || path.basename(m.path);
  const ext = path.extname(name).slice(1).toLowerCase();
  media.set(name, { bytes, sha256: sha256(bytes), type: m.type || TYPES[ext] || 'application/octet-stream', meta: m.meta || {} });
  return mediaInfo(name);
}
const mediaInfo = (name) => { const f = media.get(name);
  return { name, url: `${base}/media/${encodeURIComponent(name)}`, size: f.bytes.length, sha256: f.sha256, type: f.type, meta: f.meta }; };

function putDevice(d) {
  const old = devices.get(d.serial_no) || {};
  const dev = { paired: false, device_name: null, description: null, pair_code: '',
    display_type: 'mirror', used: 1, member_id: 1, company_id: 1, del_yn: 'N', zone: null, created_at: now(), ...old, ...d,
    device_info: { model: '', serial_no: d.serial_no, device_type: 'single', mac_address: '', ...old.device_info, ...d.device_info },
    updated_at: now() };
  if (dev.device_id == null) dev.device_id = nextDeviceId++;
  dev.device_name = dev.device_name || `Device ${dev.device_id}`;
  devices.set(dev.serial_no, dev);
  return dev;
}
// DeviceData as the app reads it (model/data/DeviceData.kt).
const deviceData = (d) => ({ device_id: d.device_id, device_name: d.device_name, description: d.description,
  pair_code: d.pair_code, serial_no: d.serial_no, device_info: d.device_info, display_type: d.display_type,
  status: d.paired ? 'PAIRED' : 'UNPAIRED', used: d.used, member_id: d.member_id, company_id: d.company_id,
  del_yn: d.del_yn, created_at: d.created_at, updated_at: d.updated_at, zone: d.zone });

// Program items for /program/list/v3; contents naming a held file get its URL and SHA-256.
function programList(serial) {
  return (programs.get(serial) || programs.get('*') || []).map((p) => ({ ...p,
    contents_list: (p.contents_list || []).map((list) => list.map((c) => {
      const f = media.get(c.file_name);
      return f ? { media_url: mediaInfo(c.file_name).url, check_sum: f.sha256, checksum_algorithm: 'sha256', ...c } : c;
    })) }));
}

const fail = (code, message, extra) => [code, { status: 'FAILED', message, ...extra }];
const serialOf = (b) => b.serial_no || b.serial_number || b.serialNumber;

function ackJob(kind, b) {
  const job = jobs.get(b.job_id);
  if (!job || job.kind !== kind) return [404, { ok: false, status: 'NOT_FOUND', error: `unknown job_id ${b.job_id}` }];
  job.acks.push(b);
  return [200, { ok: true, status: job.acks.length === 1 || kind === 'app' ? 'ACKED' : 'IGNORED' }];
}

// REST paths of config/AppConfig.kt: body -> [http code, json].
const routes = {
  'POST /device/check': (b) => {
    const dev = devices.get(serialOf(b));
    if (!dev) return fail(404, 'Device not found', { data: null, code: 404, error_code: 'DEVICE_NOT_FOUND' });
    return [200, { status: 'SUCCESS', data: deviceData(dev), message: null }];
  },
  'POST /device/pairing-request': (b) => pairingRequest(b, true),
  'POST /device/repairing-request': (b) => pairingRequest(b, false),
  'POST /device/event/log': (b) => Array.isArray(b.events) ? [200, { status: 'SUCCESS', message: null }] : fail(400, 'events missing'),
  'POST /device/debug/log': (b) => serialOf(b) ? [200, { status: 'SUCCESS', message: null }] : fail(400, 'serial_no missing'),
  'POST /device/playback/log': (b) => Array.isArray(b.logs) ? [200, { status: 'SUCCESS', message: null }] : fail(400, 'logs missing'),
  'POST /device/command-ack': (b) => {
    const cmd = commands.get(b.command_id);
    if (!b.command_id) return fail(400, 'command_id missing');
    if (!cmd) return [200, { status: 'IGNORED', message: 'unknown command_id' }];
    cmd.acks.push(b);
    return [200, cmd.acks.length === 1 ? { status: 'SUCCESS' } : { status: 'IGNORED', message: 'already acked' }];
  },
  'POST /device/command-callback': (b) => {
    if (!b.callback_uuid || !b.command_id || !b.result_status) return fail(400, 'callback_uuid, command_id and result_status are required');
    const cmd = commands.get(b.command_id);
    if (cmd && !cmd.callbacks.some((c) => c.callback_uuid === b.callback_uuid)) cmd.callbacks.push(b);
    return [200, { status: 'SUCCESS', message: cmd ? null : 'unknown command_id' }];
  },
  'POST /device/cache-list-callback': (b) => {
    if (!b.command_id || !Array.isArray(b.entries)) return fail(400, 'command_id and entries are required');
    commands.get(b.command_id)?.callbacks.push(b);
    return [200, { status: 'SUCCESS' }];
  },
  'POST /device/snapshot': (b) => {
    const dev = devices.get(b.serial_no);
    if (!dev) return fail(404, 'Device not found');
    dev.snapshot = b;
    return [200, { status: 'SUCCESS' }];
  },
  'POST /device/ntp-sync': (b) => [200, { status: 'SUCCESS',
    data: { server_time_ms: Date.now() + clockOffsetMs, client_time_ms: b.client_time_ms ?? null } }],
  'POST /program/list/v3': (b) => {
    const dev = devices.get(serialOf(b));
    if (!dev) return fail(404, 'Device not found', { data: [] });
    if (!dev.paired) return fail(400, 'Device not paired', { data: [] });
    return [200, { status: 'SUCCESS', data: programList(dev.serial_no) }];
  },
  'POST /release/job/ack': (b) => ackJob('prefetch', b),
  'POST /release/app/job/ack': (b) => ackJob('app', b),
  'POST /release/job/callback': (b) => {
    const job = jobs.get(b.job_id);
    if (!job || job.kind !== 'prefetch') return [404, { ok: false, status: 'NOT_FOUND', error: `unknown job_id ${b.job_id}` }];
    job.callbacks.push(b);
    return [200, { ok: true, status: job.callbacks.length === 1 ? 'RECEIVED' : 'IGNORED' }];
  },
};

function pairingRequest(b, fresh) {
  const serial = b.device_info?.serial_no;
  if (!serial || !b.pair_code) return fail(400, 'pair_code and device_info.serial_no are required');
  const holder = [...devices.values()].find((d) => d.pair_code === b.pair_code && d.serial_no !== serial);
  if (holder) return fail(409, 'pair_code already in use');
  if (!fresh && !devices.has(serial)) return fail(404, 'Device not found');
  putDevice({ serial_no: serial, pair_code: b.pair_code, device_info: b.device_info, ...(fresh ? { paired: false } : {}) });
  return [200, { status: 'SUCCESS', message: null }];
}

// Default `data` of each command event, as SocketManager's parser reads it (ids it reads with
// toString().toIntOrNull() go as strings, since Gson reads JSON numbers as doubles: 5 -> "5.0").
function commandData(event, dev, d) {
  const serial_no = dev.serial_no, cmd = { command_id: uuid(), correlation_id: uuid() };
  const devId = dev.device_id != null ? String(dev.device_id) : null;
  switch (event) {
    case 'notify.pairing.success': return { device_id: devId, device_name: dev.device_name, command_id: uuid() };
    case 'notify.contents.change': case 'request.display.off': case 'request.display.on': return { serial_no };
    case 'program.content.prefetch': return { job_id: uuid(), release_id: uuid(), job_type: 'PREFETCH', serial_no };
    case 'request.volume.change': return { volume: '50', ...cmd };
    case 'request.reboot': return cmd;
    case 'request.onoffschedule': return { serial_no, daytimes: [{ days: [1, 2, 3, 4, 5], times: [{ from: '08:00', to: '20:00' }] }], ...cmd };
    case 'request.device.snapshot': case 'request.app.clear.cache': case 'request.app.clear.data':
      return { serial_no, device_id: devId, ...cmd };
    case 'request.app.cache.list': return { serial_no, device_id: devId, dashboard_id: 'dashboard-1', ...cmd };
    case 'request.debug.log': case 'request.bugreport': case 'request.dumpsys':
      return { serial_no, include_events: event === 'request.debug.log' ? false : null, ...cmd };
    case 'device.update.android': {
      const apk = media.get(d.apk) ? mediaInfo(d.apk) : null;
      return { job_id: uuid(), device_id: dev.device_id ?? null, serial_no, apk_url: apk?.url, apk_size_bytes: apk?.size,
        apk_sha256: apk?.sha256, ack_deadline_sec: 600, ...(apk?.meta || {}) };
    }
    default: return null;
  }
}

function emit(serial, event, overrides = {}) {
  const s = sockets.get(serial);
  if (!s) return [409, { error: `no registered socket for serial ${serial}` }];
  const dev = devices.get(serial) || { serial_no: serial };
  if (event === 'device.update.android' && !media.has(overrides.apk)) return [404, { error: `no media file named ${overrides.apk}` }];
  const defaults = commandData(event, dev, overrides);
  if (!defaults) return [400, { error: `unknown event ${event}` }];
  const data = { ...defaults, ...overrides };
  if (event === 'request.volume.change' && typeof data.volume === 'number') data.volume = String(data.volume);
  if (/^request\.(debug\.log|bugreport|dumpsys)$/.test(event) && data.upload_url === undefined)
    data.upload_url = `${base}/upload/${data.command_id || uuid()}.txt.gz`;
  delete data.apk;
  for (const k of Object.keys(data)) if (data[k] === null || data[k] === undefined) delete data[k];
  if (data.command_id) commands.set(data.command_id, { event, serial_no: serial, data, acks: [], callbacks: [] });
  if (data.job_id) jobs.set(data.job_id, { kind: event === 'device.update.android' ? 'app' : 'prefetch', serial_no: serial, acks: [], callbacks: [] });
  if (event === 'notify.pairing.success' && devices.has(serial)) dev.paired = true;
  const message = { request: event, event, data };
  s.emit(EVENT, message);
  record({ method: 'EMIT', path: EVENT, headers: {}, body: message });
  return [200, { emitted: true, message }];
}

function record(r) { records.push({ seq: ++seq, time: now(), ...r }); }

function bodyOf(buf, type) {
  if (!buf.length) return {};
  if (/json|text/.test(type || '') || !type) { try { return { body: JSON.parse(buf.toString()) }; } catch (_) {
    if (/text/.test(type || '')) return { body: buf.toString() }; } }
  return { body_base64: buf.toString('base64'), size: buf.length, sha256: sha256(buf) };
}

// Operator / test control: JSON in, JSON out.
function control(method, p, q, b) {
  const m = `${method} ${p}`;
  if (m === 'GET /_control/state') return [200, { down, clock_offset_ms: clockOffsetMs, registered: [...sockets.keys()],
    devices: [...devices.values()], programs: Object.fromEntries(programs), media: [...media.keys()].map(mediaInfo),
    commands: Object.fromEntries(commands), jobs: Object.fromEntries(jobs) }];
  if (m === 'POST /_control/devices') return [200, deviceData(putDevice(b))];
  if (m === 'POST /_control/pair') {
    const dev = b.serial_no ? devices.get(b.serial_no) : [...devices.values()].find((d) => d.pair_code === b.pair_code);
    if (!dev) return [404, { error: 'no such device' }];
    dev.paired = true;
    return [200, { device: deviceData(dev), emitted: sockets.has(dev.serial_no) ? emit(dev.serial_no, 'notify.pairing.success', b.data)[1] : false }];
  }
  if (m === 'POST /_control/programs') { programs.set(b.serial_no || '*', b.programs || []); return [200, { programs: programList(b.serial_no) }]; }
  if (m === 'POST /_control/media') return [200, addMedia(b)];
  if (m === 'GET /_control/requests') return [200, records.filter((r) => (!q.get('path') || r.path === q.get('path')) && (!q.get('method') || r.method === q.get('method')))];
  if (m === 'DELETE /_control/requests') { records = []; return [200, { cleared: true }]; }
  if (m === 'POST /_control/emit') return emit(b.serial_no, b.event, b.data);
  if (m === 'POST /_control/clock') { clockOffsetMs = Number(b.offset_ms) || 0; return [200, { clock_offset_ms: clockOffsetMs }]; }
  if (m === 'POST /_control/down') {
    down = b.mode === '503' ? '503' : 'reset'; // open connections drop, so clients reconnect once it is up
    for (const c of conns) if (c !== currentConn) c.destroy();
    return [200, { down }];
  }
  if (m === 'POST /_control/up') { down = null; return [200, { down }]; }
  return [404, { error: `no control ${m}` }];
}

const conns = new Set();
let currentConn = null;
const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://127.0.0.1');
    const p = decodeURIComponent(url.pathname), buf = Buffer.concat(chunks);
    const send = (code, json, type) => { const out = Buffer.isBuffer(json) ? json : Buffer.from(JSON.stringify(json));
      res.writeHead(code, { 'Content-Type': type || 'application/json', 'Content-Length': out.length });
      res.end(req.method === 'HEAD' ? undefined : out); };
    if (p.startsWith('/_control/')) {
      let b = {};
      try { b = buf.length ? JSON.parse(buf.toString()) : {}; } catch (e) { return send(400, { error: 'bad JSON' }); }
      currentConn = req.socket;
      try { return send(...control(req.method, p, url.searchParams, b)); } catch (e) { return send(500, { error: e.message }); }
      finally { currentConn = null; }
    }
    if (down === 'reset') return req.socket.destroy();
    record({ method: req.method, path: p, query: url.search || undefined, headers: req.headers, ...bodyOf(buf, req.headers['content-type']) });
    if (down === '503') return send(503, { status: 'FAILED', message: 'Service unavailable' });
    if (req.method === 'PUT' && p.startsWith('/upload/')) { uploads.set(p, buf); return send(200, { status: 'SUCCESS' }); }
    if ((req.method === 'GET' || req.method === 'HEAD') && p.startsWith('/upload/') && uploads.has(p)) return send(200, uploads.get(p), 'application/octet-stream');
    if ((req.method === 'GET' || req.method === 'HEAD') && p.startsWith('/media/')) {
      const f = media.get(p.slice(7));
      return f ? send(200, f.bytes, f.type) : send(404, { status: 'FAILED', message: 'No such file' });
    }
    const route = routes[`${req.method} ${p}`];
    if (!route) return send(404, { status: 'FAILED', message: `No route ${req.method} ${p}` });
    let b;
    try { b = JSON.parse(buf.toString() || '{}'); } catch (e) { return send(400, { status: 'FAILED', message: 'bad JSON' }); }
    send(...route(b));
  });
});
server.on('connection', (c) => { conns.add(c); c.on('close', () => conns.delete(c)); });

// Socket.IO (protocol v5 / Engine.IO v4, spoken by io.socket:socket.io-client 2.x).
const io = new Server(server, {
  allowRequest: (req, cb) => { if (down) { if (down === 'reset') req.socket.destroy(); return cb('down', false); } cb(null, true); },
});
io.on('connection', (socket) => {
  socket.on(EVENT, (raw) => {
    let msg = raw;
    if (typeof raw === 'string') { try { msg = JSON.parse(raw); } catch (_) { /* keep the text */ } }
    record({ method: 'SOCKET', path: EVENT, headers: {}, body: msg });
    const serial = msg?.data?.serial_no;
    if (msg?.request === 'register' && serial) { sockets.set(serial, socket); socket.data.serial = serial; }
    if (msg?.request === 'device.transition' && socket.data.serial) {
      const dev = devices.get(socket.data.serial);
      if (dev) dev.transition = msg.data;
    }
  });
  socket.on('disconnect', () => { if (sockets.get(socket.data.serial) === socket) sockets.delete(socket.data.serial); });
});

const dir = arg('--media-dir');
if (dir) for (const f of fs.readdirSync(dir)) if (fs.statSync(path.join(dir, f)).isFile()) addMedia({ path: path.join(dir, f) });
server.listen(Number(arg('--port', 18080)), '127.0.0.1', () => {
  base = `http://127.0.0.1:${server.address().port}`;
  console.log(`CMS stand-in listening on 127.0.0.1:${server.address().port}`);
});
