// Stand-in for the bundled controller server (the Node app that ControllerService runs from
// files/controller/android/bootstrap.cjs). Plain Node, no packages. It listens on 127.0.0.1:8081,
// reports its Android runtime from the environment the service sets, serves a small page, and
// leaves support and update requests in TALRAVIO_DATA_DIR for the service's 10 s pass.
'use strict';

const fs = require('fs');
const http = require('http');
const path = require('path');

const env = process.env;
const dataDir = env.TALRAVIO_DATA_DIR || path.join(process.cwd(), 'data');

function readJson(file) {
  try {
    return JSON.parse(fs.readFileSync(file, 'utf8'));
  } catch (error) {
    return null;
  }
}

// Written to a temporary name and renamed, so the service never reads a half-written request.
function writeRequest(name, text) {
  const target = path.join(dataDir, name);
  fs.writeFileSync(target + '.tmp', text);
  fs.renameSync(target + '.tmp', target);
}

function runtime() {
  const installation = readJson(env.TALRAVIO_INSTALLATION || '') || {};
  const network = readJson(env.TALRAVIO_NETWORK_FILE || '') || {};
  return {
    android: env.TALRAVIO_ANDROID === '1',
    version: env.TALRAVIO_VERSION || '',
    versionCode: Number(env.TALRAVIO_VERSION_CODE || 0),
    distribution: env.TALRAVIO_DISTRIBUTION || '',
    encoderInstalled: env.TALRAVIO_ENCODER_INSTALLED === '1',
    dataDir,
    deviceId: installation.deviceId || '',
    interfaces: Object.keys(network),
    controllerBase: env.DH_CONTROLLER_BASE || '',
    pid: process.pid,
    node: process.version,
    uptime: process.uptime(),
  };
}

function send(response, code, type, body) {
  response.writeHead(code, { 'Content-Type': type });
  response.end(body);
}

function sendJson(response, code, value) {
  send(response, code, 'application/json', JSON.stringify(value));
}

function readBody(request) {
  return new Promise((resolve, reject) => {
    let body = '';
    request.setEncoding('utf8');
    request.on('data', (chunk) => { body += chunk; });
    request.on('end', () => resolve(body));
    request.on('error', reject);
  });
}

async function handle(request, response) {
  const url = new URL(request.url, 'http://127.0.0.1');
  const route = request.method + ' ' + url.pathname;
  if (route === 'GET /api/android/runtime') return sendJson(response, 200, runtime());
  if (route === 'GET /') {
    const info = runtime();
    return send(response, 200, 'text/html; charset=utf-8',
      '<!doctype html><html><head><title>TalraVio Controller</title></head><body>' +
      '<h1>TalraVio Controller</h1><p>Version ' + info.version + ' (' + info.versionCode + '), ' +
      info.distribution + ' build</p></body></html>');
  }
  if (route === 'POST /api/support') {
    let payload;
    try {
      payload = JSON.parse(await readBody(request));
    } catch (error) {
      return sendJson(response, 400, { success: false, error: 'Invalid JSON' });
    }
    if (!payload || typeof payload.action !== 'string') {
      return sendJson(response, 400, { success: false, error: 'Invalid support action' });
    }
    const support = { action: payload.action };
    if (typeof payload.supportCode === 'string') support.supportCode = payload.supportCode;
    writeRequest('support-request', JSON.stringify(support));
    console.log('Support request queued: ' + support.action);
    return sendJson(response, 202, { success: true, requested: true });
  }
  if (route === 'POST /api/update') {
    await readBody(request);
    writeRequest('open-update', new Date().toISOString());
    console.log('Update request queued');
    return sendJson(response, 202, { success: true, requested: true });
  }
  return sendJson(response, 404, { success: false, error: 'Not found' });
}

const server = http.createServer((request, response) => {
  handle(request, response).catch((error) => {
    console.log('Request failed: ' + error.message);
    if (!response.headersSent) sendJson(response, 500, { success: false, error: error.message });
  });
});

server.on('error', (error) => {
  console.log('Controller server failed: ' + error.message);
  process.exit(1);
});

server.listen(8081, '127.0.0.1', () => {
  console.log('Controller listening on http://127.0.0.1:8081 (version ' + (env.TALRAVIO_VERSION || '?') +
    ', data ' + dataDir + ')');
});

// The service holds our standard input; when the app's process is gone, so is the controller.
process.stdin.on('end', () => process.exit(0));
process.stdin.resume();
process.on('SIGTERM', () => process.exit(0));
