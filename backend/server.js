// Local Parse Server for the app, on loopback only. Started by start.sh; stop with stop.sh (SIGTERM).
process.chdir(__dirname); // FSFilesAdapter writes under <cwd>/files
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const host = '127.0.0.1';
const port = Number(process.env.PARSE_PORT || 1337);
const url = `http://${host}:${port}/parse`;
// Mail is only logged: enough for password reset and verification to answer 200.
const log = name => o => console.log(`[mail] ${name}`, o.user ? o.user.get('email') : o.to, o.link || o.subject || '');

const api = new ParseServer({
  databaseURI: 'postgres://hko:hko@127.0.0.1:5432/hko',
  appId: 'hko-screen',
  clientKey: 'hko-client-key',
  masterKey: 'hko-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  serverURL: url,
  publicServerURL: url,
  appName: 'HKO Screen',
  emailAdapter: {
    sendMail: log('sendMail'),
    sendPasswordResetEmail: log('sendPasswordResetEmail'),
    sendVerificationEmail: log('sendVerificationEmail'),
  },
  filesAdapter: new FSFilesAdapter(),
  preserveFileName: true, // seed.js re-uploads its images under the same names
  allowCustomObjectId: true, // seed.js uses fixed objectIds
});

(async () => {
  await api.start();
  const app = express();
  app.use('/media', express.static(`${__dirname}/media`));
  app.use('/parse', api.app);
  api.server = app.listen(port, host, () => console.log(`Parse Server at ${url}`));
  const stop = () => api.handleShutdown().then(() => process.exit(0));
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
})().catch(e => { console.error(e); process.exit(1); });
