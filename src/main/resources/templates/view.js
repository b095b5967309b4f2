/**
 * ${className}
 * Created by ${USER} on ${DATE}
 */
Ext.define('${className}', {
    extend: 'Ext.panel.Panel',
    xtype: '${alias}',<% if (requires) { %>

    requires: [
        ${requires}
    ],<% } %><% if (viewModel) { %>

    viewModel: '${alias}',<% } %><% if (controller) { %>

    controller: '${alias}',<% } %>

    title: '${className}'
});
