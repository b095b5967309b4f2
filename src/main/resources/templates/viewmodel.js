/**
 * ${className}
 * Created by ${USER} on ${DATE}
 */
Ext.define('${className}', {
    extend: 'Ext.app.ViewModel',
    alias: 'viewmodel.${alias}',

    data: {
    }
});
