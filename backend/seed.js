// Schema and idempotent seed for the local Parse Server (run by start.sh, master key over REST from
// loopback). Fixed objectIds: re-running updates the rows in place and resets users to these values.
const fs = require('fs');
const base = `http://127.0.0.1:${process.env.PARSE_PORT || 1337}`;
const api = `${base}/parse`, media = `${base}/media/`;
const H = { 'X-Parse-Application-Id': 'hko-screen', 'X-Parse-Master-Key': 'hko-master-key' };

async function rest(method, path, body, type = 'application/json') {
  const res = await fetch(api + path, {
    method, headers: { ...H, 'Content-Type': type },
    body: body === undefined || Buffer.isBuffer(body) ? body : JSON.stringify(body),
  });
  const json = await res.json();
  return { ok: res.ok, status: res.status, json };
}
const must = async p => {
  const r = await p;
  if (!r.ok) throw new Error(`${r.status} ${JSON.stringify(r.json)}`);
  return r.json;
};

// Every column the app reads or queries (on PostgreSQL a query on an undeclared column finds nothing).
const S = 'String', N = 'Number', D = 'Date', B = 'Boolean', F = 'File', A = 'Array';
const concert = {
  title: S, composer: S, dirigent: S, description: S, duration: N,
  availableFrom: D, availableUntil: D, availableToPremium: D,
  videoStreamUrl: S, hdVideoStreamUrl: S, sdVideoStreamUrl: S, hdVideoDownloadUrl: S, sdVideoDownloadUrl: S,
  remoteFilePathSound: S, eventUrl: S, isLive: B, isInterview: B, image: F, position: N,
};
const schema = {
  Concert: concert,
  PartnerConcert: concert,
  Playlist: { title: S, description: S, type: N, partnerId: S, concertIds: A, image: F, position: N },
  Partner: {
    partner: S, partnerType: N, trialDuration: N, key: S, text: S, infoVideoLink: S,
    campaignDateFrom: D, campaignDateTo: D, infoImage: F, navbarImage: F, navbarTitle: S,
  },
  _User: {
    accountType: N, validTo: D, relatedPartnerID: S, getNewsLetter: B, downloadQuality: N, streamQuality: N,
    deviceModel: S, installedVersion: S, favoriteIds: A,
  },
};
// Content classes: anyone may read, only the master key may write.
const readOnly = { find: { '*': true }, get: { '*': true }, count: { '*': true }, create: {}, update: {},
  delete: {}, addField: {}, protectedFields: { '*': [] } };

const now = Date.now(), DAY = 864e5;
const date = days => ({ __type: 'Date', iso: new Date(now + days * DAY).toISOString() });
const midnight = new Date(now).setHours(0, 0, 0, 0);
// Live today: up to an hour ago, but never before the start of today (the app skips those).
const liveToday = { __type: 'Date', iso: new Date(now - Math.min(3600e3, (now - midnight) / 2)).toISOString() };
const sound = { remoteFilePathSound: media + 'tone.wav' };
const video = {
  sdVideoStreamUrl: media + 'video-sd.mp4', hdVideoStreamUrl: media + 'video-hd.mp4',
  sdVideoDownloadUrl: media + 'video-sd.mp4', hdVideoDownloadUrl: media + 'video-hd.mp4',
};

async function upsert(cls, id, data, createOnly = {}) {
  const path = cls === '_User' ? '/users' : `/classes/${cls}`;
  const update = { ...data };
  for (const k of Object.keys(schema[cls])) if (!(k in update)) update[k] = { __op: 'Delete' };
  const r = await rest('PUT', `${path}/${id}`, update);
  if (r.status === 404 || r.json.code === 101) await must(rest('POST', path, { ...data, ...createOnly, objectId: id }));
  else if (!r.ok) throw new Error(`${cls} ${id}: ${r.status} ${JSON.stringify(r.json)}`);
}

(async () => {
  for (const [cls, cols] of Object.entries(schema)) {
    const cur = await rest('GET', `/schemas/${cls}`);
    const fields = {};
    for (const [k, type] of Object.entries(cols)) if (!cur.ok || !cur.json.fields[k]) fields[k] = { type };
    const body = { className: cls, fields, ...(cls[0] !== '_' && { classLevelPermissions: readOnly }) };
    await must(rest(cur.ok ? 'PUT' : 'POST', `/schemas/${cls}`, body));
  }

  // Images as Parse files (the server keeps file names, so re-uploading overwrites the same file).
  const img = {};
  for (const c of ['red', 'green', 'blue', 'gold', 'purple', 'gray']) {
    const f = await must(rest('POST', `/files/${c}.png`, fs.readFileSync(`${__dirname}/media/${c}.png`), 'image/png'));
    img[c] = { __type: 'File', name: f.name };
  }

  const concerts = {
    cPremium01: { title: 'Premium Symphony', composer: 'Ludwig van Beethoven', dirigent: 'Anna Berg', duration: 135,
      availableFrom: date(-10), availableUntil: date(2), availableToPremium: date(30), image: img.red, ...sound, ...video },
    cFree00001: { title: 'Free Concert', composer: 'Wolfgang Amadeus Mozart', dirigent: 'Erik Lund', duration: 60,
      availableFrom: date(-5), image: img.green, ...sound },
    cInterv001: { title: 'Interview with the Conductor', composer: 'Jean Sibelius', dirigent: 'Anna Berg', duration: 25,
      isInterview: true, availableFrom: date(-3), availableUntil: date(20), availableToPremium: date(20), image: img.blue, ...video },
    cLiveToday: { title: 'Live Tonight', composer: 'Gustav Mahler', dirigent: 'Erik Lund', duration: 120, isLive: true,
      availableFrom: liveToday, videoStreamUrl: 'https://youtu.be/aqz-KE-bpKQ', image: img.gold },
    cLiveSoon1: { title: 'Upcoming Live Concert', composer: 'Johannes Brahms', dirigent: 'Anna Berg', duration: 90,
      isLive: true, availableFrom: date(3), videoStreamUrl: 'https://youtu.be/ScMzIvxBSi4', image: img.purple },
    cUpcoming1: { title: 'Upcoming Recording', composer: 'Antonín Dvořák', dirigent: 'Erik Lund', duration: 45,
      availableFrom: date(7), availableUntil: date(37), availableToPremium: date(37), image: img.gray, ...sound },
    cExpired01: { title: 'Expired Concert', composer: 'Joseph Haydn', dirigent: 'Anna Berg', duration: 50,
      availableFrom: date(-60), availableUntil: date(-40), availableToPremium: date(-30), image: img.gray, ...sound },
  };
  let position = 0;
  for (const [id, c] of Object.entries(concerts)) {
    await upsert('Concert', id, { isLive: false, isInterview: false, description: `${c.title} (seeded test concert).`,
      position: ++position, ...c });
  }
  await upsert('PartnerConcert', 'pcVideo001', { title: 'Partner Video', composer: 'Edvard Grieg', dirigent: 'Anna Berg',
    description: 'Partner concert with video.', duration: 30, availableFrom: date(-2), isLive: false, isInterview: false,
    image: img.blue, position: 1, ...video });
  await upsert('PartnerConcert', 'pcAudio001', { title: 'Partner Audio', composer: 'Carl Nielsen', dirigent: 'Erik Lund',
    description: 'Partner concert with audio.', duration: 20, availableFrom: date(-2), isLive: false, isInterview: false,
    image: img.green, position: 2, ...sound });

  const partner = (name, key, from, to, trialDuration, image) => ({
    partner: name, partnerType: 1, key, trialDuration, campaignDateFrom: date(from), campaignDateTo: date(to),
    text: `Welcome, ${name} member!`, infoVideoLink: 'https://youtu.be/aqz-KE-bpKQ', navbarTitle: name,
    infoImage: image, navbarImage: image,
  });
  await upsert('Partner', 'partnerOpn', partner('Open Partner', 'OPENKEY', -10, 30, 30, img.gold));
  await upsert('Partner', 'partnerCls', partner('Closed Partner', 'CLOSEDKEY', -60, -1, 14, img.purple));

  await upsert('Playlist', 'plFree0001', { title: 'Free Favourites', description: 'Freemium playlist.', type: 0,
    concertIds: ['cFree00001', 'cInterv001'], image: img.green, position: 1 });
  await upsert('Playlist', 'plPrem0001', { title: 'Premium Selection', description: 'Premium playlist.', type: 1,
    concertIds: ['cPremium01', 'cFree00001'], image: img.red, position: 2 });
  await upsert('Playlist', 'plPartnr01', { title: 'Partner Playlist', description: 'For Open Partner members.', type: 2,
    partnerId: 'partnerOpn', concertIds: ['pcVideo001', 'pcAudio001'], image: img.gold, position: 3 });

  const users = [
    ['uNormal001', 'normal', { accountType: 1, favoriteIds: ['cFree00001', 'cPremium01'] }],
    ['uTrial0001', 'trial', { accountType: 2, validTo: date(5) }],
    ['uCampaign1', 'campaign', { accountType: 3, relatedPartnerID: 'partnerOpn', validTo: date(30) }],
    ['uPartner01', 'partner', { accountType: 4, relatedPartnerID: 'partnerOpn', validTo: date(60) }],
    ['uYearly001', 'yearly', { accountType: 5, validTo: date(180), favoriteIds: ['cInterv001'] }],
    ['uExpired01', 'expired', { accountType: 5, validTo: date(-3) }],
  ];
  for (const [id, name, fields] of users) {
    const email = `${name}@hko.test`;
    await upsert('_User', id, { username: email, email, getNewsLetter: false, downloadQuality: 1, streamQuality: 2,
      favoriteIds: [], ACL: { [id]: { read: true, write: true } }, ...fields }, { password: 'password1' });
  }
  console.log(`Seeded ${api}: ${position} concerts, 2 partner concerts, 3 playlists, 2 partners, ${users.length} users`);
})().catch(e => { console.error('seed failed:', e.message); process.exit(1); });
