// Starts webdav-server from the npm registry on 127.0.0.1:4598 for the backup tests: basic auth
// with the user tester / secret, files kept in memory. This file only configures it.
const webdav = require('webdav-server').v2;

const users = new webdav.SimpleUserManager();
const tester = users.addUser('tester', 'secret', false);
const privileges = new webdav.SimplePathPrivilegeManager();
privileges.setRights(tester, '/', ['all']);
const server = new webdav.WebDAVServer({
  hostname: '127.0.0.1',
  port: 4598,
  httpAuthentication: new webdav.HTTPBasicAuthentication(users, 'bmusic'),
  privilegeManager: privileges,
});
server.start(() => console.log('webdav stand-in ready on 127.0.0.1:4598'));
