/**
 * ${className}
 * Created by ${USER} on ${DATE}
 */
Ext.define('${className}', {
    extend: 'Ext.Base'
});
