// Stands in for the Tern code-intelligence server that the plug-in installs and launches (TernJob):
// node server.js --port N --dir PROJECT --license FILE --app eclipse
// Completions, definitions and documentation come from the npm package tern over the project's .js
// files; own code adds what tern lacks: ping/refresh/stop, the app namespace read from app.json,
// classes declared with Ext.define('A.b.C', {...}) and the .sencha/temp/.ide/status.json progress.
// --license is accepted and checks nothing: this is no licence server.
var fs = require('fs'), path = require('path'), http = require('http'), url = require('url');
require('tern/plugin/doc_comment');
var tern = require('tern'), infer = require('tern/lib/infer'), walk = require('acorn-walk');

var args = {};
for (var i = 2; i < process.argv.length; i += 2) args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
var dir = path.resolve(args.dir || '.');
var DOCS_URL = 'http://docs.vendor.example/extjs/api/';

// TernJob reads exit code 78 as an unreadable .sencha/ide/config.json
var configFile = path.join(dir, '.sencha/ide/config.json');
try { if (fs.existsSync(configFile)) JSON.parse(fs.readFileSync(configFile, 'utf8')); } catch (e) { process.exit(78); }

// Ext.define('MyApp.view.Main', body) makes MyApp.view.Main an object built on the body's type
tern.registerPlugin('ext-define', function(server) {
  server.on('afterLoad', function(file) {
    walk.simple(file.ast, {CallExpression: function(node) {
      var callee = node.callee, nameNode = node.arguments[0];
      if (callee.type != 'MemberExpression' || callee.object.name != 'Ext' || callee.property.name != 'define' ||
          !nameNode || typeof nameNode.value != 'string') return;
      var cx = infer.cx(), parts = nameNode.value.split('.'), owner = cx.topScope;
      var body = node.arguments[1] ? infer.expressionType({node: node.arguments[1], state: file.scope}).getObjType() : null;
      parts.forEach(function(part, index) {
        var last = index == parts.length - 1;
        cx.curOrigin = last ? file.name : 'ext-define'; // namespaces outlive the files that fill them
        var prop = owner.defProp(part, last ? nameNode : null), obj = prop.getObjType();
        if (!obj || last) {
          obj = new infer.Obj(last ? body || true : true, parts.slice(0, index + 1).join('.'));
          if (last) { obj.originNode = nameNode; if (parts[0] == 'Ext') obj.url = DOCS_URL + nameNode.value; }
          prop.addType(obj);
        }
        owner = obj;
      });
      cx.curOrigin = null;
    }});
  });
});

var server = new tern.Server({
  defs: ['ecmascript', 'browser'].map(function(name) { return require('tern/defs/' + name + '.json'); }),
  plugins: {doc_comment: true, 'ext-define': true},
  projectDir: dir,
  getFile: function(name) { return fs.readFileSync(path.resolve(dir, name), 'utf8'); },
  async: false
});

function jsFiles(folder, list) {
  fs.readdirSync(folder).forEach(function(name) {
    var file = path.join(folder, name);
    if (fs.statSync(file).isDirectory()) { if (!/^(\.|node_modules$|build$)/.test(name)) jsFiles(file, list); }
    else if (/\.js$/.test(name)) list.push(file);
  });
  return list;
}

function writeStatus(pctComplete) {
  var folder = path.join(dir, '.sencha/temp/.ide');
  fs.mkdirSync(folder, {recursive: true});
  fs.writeFileSync(path.join(folder, 'status.json'), JSON.stringify({pctComplete: pctComplete}));
}

// Reads every .js file of the project, framework folders first so that Ext exists before the
// classes defined with it; status.json follows the files read.
function index() {
  server.reset();
  var files = jsFiles(dir, []).sort(function(a, b) { return /[\/\\]ext[\/\\]/.test(b) - /[\/\\]ext[\/\\]/.test(a); });
  writeStatus(0);
  files.forEach(function(file, n) {
    server.addFile(file);
    server.flush(function() {});
    writeStatus(Math.floor(99 * (n + 1) / files.length));
  });
  writeStatus(100);
  console.log('Indexed ' + files.length + ' files in ' + dir);
}

// The namespace of a folder: the app.json name above it, then the folders below its app/ folder
function namespace(folder) {
  folder = path.resolve(dir, folder);
  for (var root = folder; ; root = path.dirname(root)) {
    var appJson = path.join(root, 'app.json');
    if (fs.existsSync(appJson)) {
      var rest = path.relative(path.join(root, 'app'), folder).split(path.sep).filter(Boolean);
      if (rest[0] == '..') return null;
      return [JSON.parse(fs.readFileSync(appJson, 'utf8')).name].concat(rest).join('.');
    }
    if (path.dirname(root) == root) return null;
  }
}

function reply(res, status, body) {
  res.writeHead(status, {'Content-Type': 'application/json'});
  res.end(JSON.stringify(body));
}

http.createServer(function(req, res) {
  var request = url.parse(req.url, true), route = request.pathname.slice(1);
  if (req.method == 'GET') {
    if (route == 'ping') return reply(res, 200, {ok: true});
    if (route == 'refresh') { index(); return reply(res, 200, {ok: true}); }
    if (route == 'stop') { reply(res, 200, {ok: true}); return setImmediate(function() { process.exit(0); }); }
    if (route == 'namespace') return reply(res, 200, {namespace: namespace(request.query.dir || '')});
    return reply(res, 404, {error: 'Unknown request ' + route});
  }
  var text = '';
  req.on('data', function(chunk) { text += chunk; });
  req.on('end', function() {
    var doc;
    try { doc = JSON.parse(text); } catch (e) { return reply(res, 400, {error: 'Bad JSON: ' + e.message}); }
    server.request(doc, function(error, data) {
      if (error) return reply(res, 400, {error: String(error.message || error)});
      // tern names the project's files relative to it; the plug-in opens them by their full path
      var full = function(name) { return name && server.findFile(name) ? path.resolve(dir, name) : name; };
      data.origin = full(data.origin); data.file = full(data.file);
      // Members that come from the project's files, not from the JavaScript and browser defs
      (data.completions || []).forEach(function(c) { c.origin = full(c.origin); c.sencha = !!c.origin && !/^(ecmascript|browser)$/.test(c.origin); });
      reply(res, 200, data || {});
    });
  });
}).listen(Number(args.port), 'localhost', function() {
  console.log('Listening on port ' + args.port + ' for ' + (args.app || 'an editor'));
  index();
});
