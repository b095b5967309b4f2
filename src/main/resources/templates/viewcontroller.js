/**
 * ${className}
 * Created by ${USER} on ${DATE}
 */
Ext.define('${className}', {
    extend: 'Ext.app.ViewController',
    alias: 'controller.${alias}'
});
