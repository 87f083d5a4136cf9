// Stand-in for the SculWave voice backend, which is the maker's own server and can't be had here.
// It answers the plug-in's Socket.IO events on namespace /backend and prints what it receives; lines
// on standard input (`voice <gamertag> connected|speaking|muted|disconnected`) stand for the voice
// app's users in the room.
const http = require('http');
const crypto = require('crypto');
const readline = require('readline');
const { Server } = require('socket.io');

const httpServer = http.createServer();
const backend = new Server(httpServer, { path: '/socket.io' }).of('/backend');

const blank = (value) => typeof value !== 'string' || value.trim() === '';
const roomCode = () => Array.from(crypto.randomBytes(6), (b) => 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789'[b % 32]).join('');

backend.on('connection', (socket) => {
  socket.on('backend-register', (data = {}) => {
    if (blank(data.backendId) || blank(data.instanceId)) {
      console.log(`register refused: backendId and instanceId are required`);
      socket.emit('backend-register-failed', { reason: 'backendId and instanceId are required' });
      return;
    }
    socket.data = { backendId: data.backendId, roomCode: roomCode(), token: crypto.randomBytes(16).toString('hex') };
    console.log(`register ${data.backendId}/${data.instanceId}: room ${socket.data.roomCode}`);
    socket.emit('backend-register-success', { roomCode: socket.data.roomCode, token: socket.data.token });
  });

  socket.on('backend-auth', (data = {}) => {
    socket.data.authenticated = socket.data.token !== undefined && data.token === socket.data.token;
    console.log(`auth ${data.backendId}: ${socket.data.authenticated ? 'ok' : 'failed'}, room ${socket.data.roomCode}`);
    socket.emit(socket.data.authenticated ? 'backend-auth-success' : 'backend-auth-failed',
      socket.data.authenticated ? { roomCode: socket.data.roomCode } : { reason: 'unknown token' });
  });

  socket.on('backend-heartbeat', (data = {}) => {
    if (!socket.data.authenticated) {
      console.log('heartbeat ignored: not authenticated');
      return;
    }
    const players = (data.players || []).map((p) =>
      `${p.gamertag} ${p.x} ${p.y} ${p.z} ${p.dimension} group=${p.groupId ?? 'none'} muted=${p.isMuted}`);
    console.log(`heartbeat voiceEnabled=${data.voiceEnabled}: ${players.join('; ')}`);
  });

  socket.on('backend-shutdown', () => console.log(`backend-shutdown ${socket.data.backendId}`));
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  const [word, gamertag, state] = line.trim().split(/\s+/);
  if (word !== 'voice' || !gamertag || !['connected', 'speaking', 'muted', 'disconnected'].includes(state)) {
    console.log('usage: voice <gamertag> connected|speaking|muted|disconnected');
    return;
  }
  for (const socket of backend.sockets.values()) {
    if (!socket.data.authenticated) continue;
    socket.emit('voice-state', {
      roomCode: socket.data.roomCode,
      gamertag,
      connected: state !== 'disconnected',
      muted: state === 'muted',
      speaking: state === 'speaking',
      timestamp: Date.now(),
    });
  }
  console.log(`voice-state ${gamertag} ${state}`);
});

httpServer.listen(Number(process.argv[2] ?? 3000), () => console.log(`listening on ${httpServer.address().port}`));
