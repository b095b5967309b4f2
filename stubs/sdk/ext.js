// Stand-in for the Ext JS framework file: the few members generated apps call, so that code
// completion has a framework to read.
var Ext = {
    define: function(className, data) { return data; },
    create: function(className, config) {},
    application: function(config) {}
};
Ext.define('Ext.app.Application', { launch: function() {} });
Ext.define('Ext.app.ViewController', { getView: function() {} });
Ext.define('Ext.app.ViewModel', { get: function(name) {}, set: function(name, value) {} });
Ext.define('Ext.panel.Panel', { collapse: function() {}, expand: function() {} });
