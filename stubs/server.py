#!/usr/bin/env python3
"""Stand-in for the app's server: a small working replacement of it for tests and local runs.

Python 3 standard library only; all state (accounts, uploads, shares, cards...) lives in memory
and is gone when the process ends.
Start:  python3 stubs/server.py --port 0 --quota BYTES --share-days DAYS
It binds 127.0.0.1, prints "PORT <n>" as its only line on stdout and logs to stderr. The app is
pointed at it by the system property uncut.server=http://127.0.0.1:<n> (data/api/ServerSetting.kt).

It answers the requests that ApiClient, AuthManager and its task classes make (token = "Bearer"):
  POST /api/auth/register, /api/auth/login {username,password}; GET /api/auth/verify, /api/profile
  GET /api/config, /api/leaderboard, /api/my-uploads, /api/upload-stats, /api/stats-detailed
  POST /api/upload-init; PUT /api/upload-chunk/<upload>/<file>/<chunk>; GET /api/upload-status/<upload>
  POST /api/upload-complete/<upload>; POST /upload, /upload-multi (multipart "files", no account)
  GET /api/share/<id>[?password=]; POST /api/share/<id>/extend {days}
  GET, POST /api/share/<id>/reactions {emoji}; GET /stream-file/<file>.<ext> (Range), /dl-file/<file>/<name>
  POST /api/shop/storage {tier}, /api/shop/cosmetic {type,value}, /api/shop/equip {type,value}
  POST /api/game/play {cost}, /api/game/reward {credits,score}; GET /api/cards; POST /api/cards/open {source}
  GET /download/uncut-update.apk (the APK the config's apk_url names)
Share links are http://<host the request came to>/s/<id>. A card pack costs PACK_COST credits;
CardsResponse.progress is the owned fraction 0..1.
"""
import argparse
import hashlib
import json
import random
import re
import secrets
import shutil
import sys
import threading
import time
from collections import Counter
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

DAY = 86400
CHUNK = 1 << 20            # chunk size handed out by upload-init
SHARE_DAYS = 7             # a new share lives this long
SESSION_TTL = DAY          # an unfinished upload session is dropped after this
START_CREDITS = 100
PACK_COST = 30
REWARD_CAP = 250           # most credits one won game pays
CONFIG = {"storage_10gb_price": "100", "storage_50gb_price": "400", "storage_100gb_price": "750",
          "game_cost": "20", "app_version_code": "2"}
TIERS = {"10gb": 10 << 30, "50gb": 50 << 30, "100gb": 100 << 30}
COSMETICS = {("avatar", "cat"): 50, ("avatar", "fox"): 50, ("avatar", "robot"): 80, ("avatar", "alien"): 120,
             ("frame", "gold"): 100, ("frame", "neon"): 150, ("frame", "fire"): 200,
             ("badge", "star"): 40, ("badge", "diamond"): 150, ("badge", "crown"): 300}
TYPES = ("video", "image", "gallery", "archive")
TITLES = ["Nováček", "Sdílač", "Nahrávač", "Archivář", "Mistr uploadu", "Legenda"]
CARDS = [("cloud", "Mráček", "☁️", "common", "Lehký jako první upload."),
         ("floppy", "Disketa", "💾", "common", "Celé 1,44 MB vzpomínek."),
         ("cable", "Kabel", "🔌", "common", "Bez něj by nic neteklo."),
         ("folder", "Složka", "📁", "common", "Pořádek je základ."),
         ("rocket", "Raketa", "🚀", "rare", "Upload rychlostí světla."),
         ("satellite", "Satelit", "🛰️", "rare", "Sdílí až na oběžnou dráhu."),
         ("camera", "Kamera", "🎥", "rare", "Každé video začíná tady."),
         ("dragon", "Drak", "🐉", "epic", "Střeží tvé soubory."),
         ("unicorn", "Jednorožec", "🦄", "epic", "Vzácný jako nulová latence."),
         ("galaxy", "Galaxie", "🌌", "legendary", "Nekonečné úložiště."),
         ("comet", "Kometa", "☄️", "legendary", "Objeví se jednou za dlouho.")]
RARITY = {"common": 60, "rare": 25, "epic": 12, "legendary": 3}
ACHIEVEMENTS = [
    ("first_upload", "První upload", "Nahraj svůj první soubor", "📤", 25, lambda a, s: len(s) >= 1),
    ("uploads_5", "Pravidelný", "Nahraj 5 uploadů", "📦", 50, lambda a, s: len(s) >= 5),
    ("gallery", "Galerista", "Nahraj galerii", "🖼️", 25, lambda a, s: any(x["type"] == "gallery" for x in s)),
    ("big_file", "Velká ryba", "Nahraj upload větší než 5 MB", "🐋", 50, lambda a, s: any(x["size"] > 5 << 20 for x in s)),
    ("views_10", "Populární", "Získej 10 zobrazení", "👁️", 50, lambda a, s: sum(x["views"] for x in s) >= 10),
    ("downloads_10", "Stahovaný", "Získej 10 stažení", "⬇️", 50, lambda a, s: sum(x["downloads"] for x in s) >= 10),
    ("streak_3", "Vytrvalec", "Nahrávej 3 dny v řadě", "🔥", 75, lambda a, s: streaks(a)[1] >= 3),
    ("collector", "Sběratel", "Získej první kartu", "🃏", 25, lambda a, s: bool(a["cards"])),
    ("shopper", "Nakupující", "Kup něco v obchodě", "🛒", 25, lambda a, s: a["purchases"] > 0),
    ("gamer", "Hráč", "Vyhraj hru UnBreak", "🎮", 25, lambda a, s: a["wins"] > 0),
]
APK = b"PK\x03\x04" + random.Random(2).randbytes(256 * 1024)

LOCK = threading.RLock()
QUOTA = 5 << 30
accounts, tokens, shares, files, sessions, events = {}, {}, {}, {}, {}, []   # events: (time, kind, share, bytes)


def iso(t):
    return datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def digest(pw):
    return hashlib.sha256(pw.encode()).hexdigest()


def kind(mime):
    return "video" if mime.startswith("video/") else "image" if mime.startswith("image/") else "archive"


def fail(code, error, **more):
    return code, dict(ok=False, success=False, error=error, **more)


# ─── Accounts and the profile computed from them ────────────────────────────────

def new_account(name, pw):
    return dict(name=name, pw=digest(pw), created=time.time(), xp=0, credits=START_CREDITS, quota=QUOTA,
                xp_log=[], credit_log=[], unlocked={}, owned=[], equipped={}, cards={}, days=set(),
                purchases=0, wins=0, game=False)


def give_xp(a, n, reason):
    a["xp"] += n
    a["xp_log"].insert(0, dict(amount=n, reason=reason, created_at=iso(time.time())))


def give_credits(a, n, reason):
    a["credits"] += n
    a["credit_log"].insert(0, dict(amount=n, reason=reason, created_at=iso(time.time())))


def level_of(xp):
    """Level L starts at 25·L·(L-1) XP: 1 at 0, 2 at 50, 3 at 150, 4 at 300..."""
    lv = 1
    while xp >= 25 * lv * (lv + 1):
        lv += 1
    return lv


def title_of(lv):
    return TITLES[min(lv, len(TITLES)) - 1]


def my_shares(a):
    return [s for s in shares.values() if s["owner"] == a["name"]]


def used(a):
    return sum(s["size"] for s in my_shares(a) if s["expires"] > time.time())


def streaks(a):
    """(current, best) runs of consecutive upload days; the current one counts until a day is missed."""
    best = run = 0
    prev = None
    for d in sorted(a["days"]):
        run = run + 1 if prev and (d - prev).days == 1 else 1
        best, prev = max(best, run), d
    today = datetime.now(timezone.utc).date()
    return (run if prev and (today - prev).days <= 1 else 0), best


def achievement(i, at):
    aid, name, desc, icon, xp, _ = next(x for x in ACHIEVEMENTS if x[0] == i)
    return dict(id=aid, name=name, desc=desc, icon=icon, xp=xp, unlockedAt=at, unlocked=at is not None)


def unlock(a):
    """Unlocks every achievement the account now meets, with its XP; returns the new ones."""
    mine, new = my_shares(a), []
    for aid, name, _, _, xp, test in ACHIEVEMENTS:
        if aid not in a["unlocked"] and test(a, mine):
            a["unlocked"][aid] = iso(time.time())
            give_xp(a, xp, "Úspěch: " + name)
            new.append(achievement(aid, a["unlocked"][aid]))
    return new


def profile(a):
    unlock(a)
    mine, lv = my_shares(a), level_of(a["xp"])
    base, by, (cur, best) = 25 * lv * (lv - 1), Counter(x["type"] for x in mine), streaks(a)
    return dict(username=a["name"], xp=a["xp"], credits=a["credits"], level=lv, title=title_of(lv),
                xpInLevel=a["xp"] - base, xpNeeded=50 * lv, xpProgress=(a["xp"] - base) / (50 * lv),
                streak=cur, maxStreak=best, totalUploads=len(mine), totalBytes=sum(x["size"] for x in mine),
                storageUsed=used(a), storageQuota=a["quota"], videoUploads=by["video"], imageUploads=by["image"],
                galleryUploads=by["gallery"], fileUploads=by["archive"],
                totalViews=sum(x["views"] for x in mine), totalDownloads=sum(x["downloads"] for x in mine),
                memberSince=iso(a["created"]), cosmeticAvatar=a["equipped"].get("avatar"),
                cosmeticFrame=a["equipped"].get("frame"), cosmeticBadge=a["equipped"].get("badge"),
                ownedCosmetics=[dict(type=t, value=v, purchased_at=at) for t, v, at in a["owned"]],
                achievements=[achievement(i, at) for i, at in a["unlocked"].items()],
                allAchievements=[achievement(x[0], a["unlocked"].get(x[0])) for x in ACHIEVEMENTS],
                recentXP=a["xp_log"][:10], recentCredits=a["credit_log"][:10])


def card(c):
    return dict(zip(("id", "name", "emoji", "rarity", "desc"), c))


def draw_card(a):
    c = random.choices(CARDS, weights=[RARITY[c[3]] for c in CARDS])[0]
    a["cards"][c[0]] = (a["cards"].get(c[0], (0, None))[0] + 1, iso(time.time()))
    return card(c)


def pay(a, price, reason):
    """Takes price credits, or gives the refusal the shop and the game answer with."""
    if a["credits"] < price:
        return fail(400, "Nedostatek kreditů (potřeba %d, máte %d)" % (price, a["credits"]),
                    cost=price, needed=price, have=a["credits"])
    give_credits(a, -price, reason)
    return None


# ─── Shares ─────────────────────────────────────────────────────────────────────

def make_share(owner, title, type_, password, items):
    """items: (name, mime, bytes); stores the files and makes a share of them (one file takes the share's id)."""
    sid, fids, t = secrets.token_urlsafe(6), [], time.time()
    for name, mime, data in items:
        fid = sid if len(items) == 1 else secrets.token_hex(8)
        files[fid] = dict(name=name, mime=mime, data=data, share=sid)
        fids.append(fid)
    if type_ not in TYPES:
        type_ = "gallery" if len(items) > 1 else kind(items[0][1])
    s = shares[sid] = dict(id=sid, owner=owner, title=title or items[0][0], type=type_, password=password or None,
                           files=fids, size=sum(len(d) for _, _, d in items), created=t,
                           expires=t + SHARE_DAYS * DAY, views=0, downloads=0, reactions=Counter())
    events.append((t, "upload", sid, s["size"]))
    return s


def reward_upload(a, s):
    """XP and credits for a finished upload, sometimes a bonus or a card (always one on the first)."""
    a["days"].add(datetime.now(timezone.utc).date())
    xp = 50 + min(100, s["size"] // (1 << 20) * 10)
    give_xp(a, xp, "Upload: " + s["title"])
    credits = 10 + 5 * (s["type"] == "gallery")
    give_credits(a, credits, "Upload: " + s["title"])
    bonus = random.randint(5, 25) if random.random() < 0.2 else 0
    if bonus:
        give_credits(a, bonus, "Bonus drop")
    drop = draw_card(a) if len(my_shares(a)) == 1 or random.random() < 0.3 else None
    new = unlock(a)
    lv = level_of(a["xp"])
    return dict(xpGained=xp + sum(x["xp"] for x in new), creditsGained=credits + bonus, totalXP=a["xp"],
                totalCredits=a["credits"], level=lv, title=title_of(lv), streak=streaks(a)[0],
                newAchievements=new, bonusDrop=dict(credits=bonus) if bonus else None, cardDrop=drop)


def reactions_of(s):
    return dict(ok=True, reactions=[dict(emoji=e, count=n) for e, n in s["reactions"].most_common()],
                total=sum(s["reactions"].values()))


# ─── HTTP ───────────────────────────────────────────────────────────────────────

ROUTES = []


def route(method, pattern, auth=False):
    def deco(fn):
        ROUTES.append((method, re.compile(pattern), fn, auth))
        return fn
    return deco


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def dispatch(self, method):
        url = urlsplit(self.path)
        self.query = parse_qs(url.query)
        self.base = "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address)
        n = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(n) if n else b""
        result = fail(404, "Nenalezeno")
        for m, pattern, fn, auth in ROUTES:
            hit = pattern.fullmatch(url.path)
            if hit and m == method:
                try:
                    with LOCK:
                        a = self.account() if auth else None
                        args = ([a] if auth else []) + [unquote(g) for g in hit.groups()]
                        result = fail(401, "Neplatné přihlášení") if auth and not a else fn(self, *args)
                except (ValueError, TypeError, KeyError, AttributeError) as e:
                    result = fail(400, "Neplatný požadavek: %s" % e)
                break
        self.send(*result)

    def send(self, code, payload, headers=()):
        if not isinstance(payload, bytes):
            payload = json.dumps(payload, ensure_ascii=False).encode()
            headers = [("Content-Type", "application/json; charset=utf-8")]
        try:
            self.send_response(code)
            for k, v in headers:
                self.send_header(k, v)
            self.send_header("Content-Length", str(len(payload)))
            self.end_headers()
            self.wfile.write(payload)
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True   # a player that stops reading mid-file

    def account(self):
        auth = self.headers.get("Authorization", "")
        return accounts.get(tokens.get(auth[7:])) if auth.startswith("Bearer ") else None

    def json(self):
        return json.loads(self.body or b"{}")

    def link(self, s):
        return "%s/s/%s" % (self.base, s["id"])

    def multipart(self):
        """The file parts of a multipart/form-data body as (name, mime, bytes)."""
        boundary = re.search(r'boundary="?([^";]+)', self.headers.get("Content-Type", ""))
        out = []
        for part in self.body.split(b"--" + boundary[1].encode())[1:-1] if boundary else []:
            head, _, data = part[2:].partition(b"\r\n\r\n")
            name = re.search(rb'filename="([^"]*)"', head)
            mime = re.search(rb"content-type: *([^\r\n]+)", head, re.I)
            if name:
                out.append((unquote(name[1].decode()), mime[1].decode() if mime else "application/octet-stream", data[:-2]))
        return out


# ── Accounts ──

@route("POST", "/api/auth/register")
def register(h):
    b = h.json()
    name, pw = str(b.get("username") or "").strip(), str(b.get("password") or "")
    if not name or not pw:
        return fail(400, "Vyplňte uživatelské jméno i heslo")
    if name.lower() in (n.lower() for n in accounts):
        return fail(409, "Uživatelské jméno je už obsazené")
    a = accounts[name] = new_account(name, pw)
    token = secrets.token_hex(16)
    tokens[token] = name
    return 200, dict(ok=True, token=token, profile=profile(a))


@route("POST", "/api/auth/login")
def login(h):
    b = h.json()
    a = accounts.get(str(b.get("username") or "").strip())
    if not a or a["pw"] != digest(str(b.get("password") or "")):
        return fail(401, "Nesprávné jméno nebo heslo")
    token = secrets.token_hex(16)
    tokens[token] = a["name"]
    return 200, dict(ok=True, token=token, profile=profile(a))


@route("GET", "/api/auth/verify", auth=True)
def verify(h, a):
    return 200, dict(ok=True, username=a["name"])


@route("GET", "/api/profile", auth=True)
def get_profile(h, a):
    return 200, dict(ok=True, profile=profile(a))


@route("GET", "/api/config")
def config(h):
    return 200, dict(ok=True, config=dict(CONFIG, apk_url=h.base + "/download/uncut-update.apk"))


@route("GET", "/download/uncut-update.apk")
def apk(h):
    return 200, APK, [("Content-Type", "application/vnd.android.package-archive")]


@route("GET", "/api/leaderboard")
def leaderboard(h):
    rows = sorted(accounts.values(), key=lambda a: (-a["xp"], a["created"]))[:50]
    keys = ("username", "xp", "level", "title", "totalUploads", "streak", "cosmeticAvatar", "cosmeticFrame", "cosmeticBadge")
    return 200, dict(ok=True, leaderboard=[dict(rank=i + 1, **{k: p[k] for k in keys})
                                           for i, p in enumerate(map(profile, rows))])


# ── Uploads ──

def session(uid, a):
    s = sessions.get(uid)
    if s and time.time() - s["created"] > SESSION_TTL:
        del sessions[uid]
        return None
    return s if s and (a is None or s["owner"] == a["name"]) else None


@route("POST", "/api/upload-init", auth=True)
def upload_init(h, a):
    b = h.json()
    fl = [dict(name=str(f["name"]), size=int(f["size"]), mime=f.get("mimeType") or "application/octet-stream")
          for f in b.get("files") or []]
    if not fl or any(not f["name"] or f["size"] < 0 for f in fl):
        return 400, dict(error="Chybí soubory k nahrání")
    need, have = sum(f["size"] for f in fl), used(a)
    if have + need > a["quota"]:
        return 413, dict(error="Nedostatek místa v úložišti", quotaExceeded=True, used=have, quota=a["quota"], needed=need)
    for f in fl:
        f.update(total=max(1, -(-f["size"] // CHUNK)), chunks={})
    uid = secrets.token_hex(8)
    sessions[uid] = dict(owner=a["name"], title=str(b.get("title") or ""), type=b.get("type"),
                         password=b.get("password"), created=time.time(), files=fl)
    return 200, dict(uploadId=uid, files=[dict(fileIndex=i, totalChunks=f["total"], chunkSize=CHUNK) for i, f in enumerate(fl)])


@route("PUT", r"/api/upload-chunk/(\w+)/(\d+)/(\d+)", auth=True)
def upload_chunk(h, a, uid, fi, ci):
    s, fi, ci = session(uid, a), int(fi), int(ci)
    if not s:
        return fail(404, "Upload session vypršela")
    if fi >= len(s["files"]) or ci >= s["files"][fi]["total"]:
        return fail(400, "Neplatná část souboru")
    f = s["files"][fi]
    f["chunks"][ci] = h.body
    return 200, dict(ok=True, received=len(f["chunks"]), total=f["total"])


@route("GET", r"/api/upload-status/(\w+)")
def upload_status(h, uid):
    s = session(uid, None)
    if not s:
        return fail(404, "Upload session vypršela")
    return 200, dict(files=[dict(receivedChunks=sorted(f["chunks"]), totalChunks=f["total"],
                                 complete=len(f["chunks"]) == f["total"]) for f in s["files"]])


@route("POST", r"/api/upload-complete/(\w+)", auth=True)
def upload_complete(h, a, uid):
    s = session(uid, a)
    if not s:
        return 404, dict(error="Upload session vypršela. Zkuste nahrát soubor znovu.")
    if any(len(f["chunks"]) < f["total"] for f in s["files"]):
        return 400, dict(error="Některé části souboru chybí")
    items = [(f["name"], f["mime"], b"".join(f["chunks"][i] for i in range(f["total"]))) for f in s["files"]]
    if any(len(d) != f["size"] for (_, _, d), f in zip(items, s["files"])):
        return 400, dict(error="Velikost souboru nesouhlasí")
    del sessions[uid]
    sh = make_share(a["name"], s["title"], s["type"], s["password"], items)
    return 200, dict(success=True, id=sh["id"], url=h.link(sh), fileType=sh["type"], gamification=reward_upload(a, sh))


@route("POST", "/upload")
@route("POST", "/upload-multi")
def upload_simple(h):
    items = h.multipart()
    if not h.path.startswith("/upload-multi"):
        items = items[:1]
    if not items:
        return fail(400, "Žádné soubory")
    sh = make_share(None, "", None, None, items)
    return 200, dict(ok=True, success=True, id=sh["id"], link=h.link(sh), url=h.link(sh))


@route("GET", "/api/my-uploads", auth=True)
def my_uploads(h, a):
    return 200, dict(ok=True, uploads=[dict(id=s["id"], title=s["title"], url=h.link(s), fileType=s["type"],
                                            fileCount=len(s["files"]), totalSize=s["size"], uploadedAt=iso(s["created"]),
                                            expiresAt=iso(s["expires"]), views=s["views"], downloads=s["downloads"])
                                       for s in sorted(my_shares(a), key=lambda s: -s["created"])])


# ── Shares ──

def item(h, fid):
    f = files[fid]
    ext = re.sub(r"\W", "", f["name"].rsplit(".", 1)[1]) if "." in f["name"] else ""
    return dict(id=fid, fileName=f["name"], size=len(f["data"]), mimeType=f["mime"], fileType=kind(f["mime"]),
                streamUrl="%s/stream-file/%s.%s" % (h.base, fid, ext or "bin"),
                downloadUrl="%s/dl-file/%s/%s" % (h.base, fid, quote(f["name"])))


@route("GET", r"/api/share/([\w-]+)")
def share_info(h, sid):
    s = shares.get(sid)
    if not s:
        return fail(404, "Soubor nenalezen")
    if s["expires"] < time.time():
        return fail(410, "Platnost odkazu vypršela")
    if s["password"] and h.query.get("password", [""])[0] != s["password"]:
        return fail(403, "password_required")
    d = dict(type=s["type"], id=sid, title=s["title"], size=s["size"], createdAt=iso(s["created"]), expiresAt=iso(s["expires"]))
    items = [item(h, fid) for fid in s["files"]]
    if s["type"] == "gallery":
        d["items"] = items
    else:
        d.update({k: items[0][k] for k in ("fileName", "mimeType", "streamUrl", "downloadUrl")})
    return 200, d


def serve(h, fid, counter):
    """The file's bytes (a Range gives 206 with that part); a read from its start counts a view or download."""
    f = files.get(fid)
    if not f:
        return fail(404, "Soubor nenalezen")
    s, data = shares[f["share"]], f["data"]
    if s["expires"] < time.time():
        return fail(410, "Platnost odkazu vypršela")
    headers, code, start = [("Content-Type", f["mime"]), ("Accept-Ranges", "bytes")], 200, 0
    if counter == "downloads":
        headers.append(("Content-Disposition", "attachment; filename*=UTF-8''" + quote(f["name"])))
    rng = re.fullmatch(r"bytes=(\d*)-(\d*)", h.headers.get("Range", "").strip())
    if rng and (rng[1] or rng[2]):
        start, end = (int(rng[1]), int(rng[2] or len(data) - 1)) if rng[1] else (max(0, len(data) - int(rng[2])), len(data) - 1)
        end = min(end, len(data) - 1)
        if start > end:
            return 416, b"", [("Content-Range", "bytes */%d" % len(data))]
        headers.append(("Content-Range", "bytes %d-%d/%d" % (start, end, len(data))))
        data, code = data[start:end + 1], 206
    if start == 0:
        s[counter] += 1
        events.append((time.time(), counter[:-1], s["id"], len(data)))
    return code, data, headers


@route("GET", r"/stream-file/([\w-]+)\.\w+")
def stream(h, fid):
    return serve(h, fid, "views")


@route("GET", r"/dl-file/([\w-]+)/[^/]*")
def download(h, fid):
    return serve(h, fid, "downloads")


@route("POST", r"/api/share/([\w-]+)/extend", auth=True)
def extend(h, a, sid):
    s, days = shares.get(sid), int(h.json().get("days") or 0)
    if not s or s["owner"] != a["name"]:
        return fail(404, "Sdílení nenalezeno")
    if not 1 <= days <= 365:
        return fail(400, "Neplatný počet dní")
    s["expires"] = max(s["expires"], time.time()) + days * DAY
    return 200, dict(ok=True, newExpiresAt=iso(s["expires"]), cost=0)


@route("GET", r"/api/share/([\w-]+)/reactions")
def reactions(h, sid):
    s = shares.get(sid)
    return (200, reactions_of(s)) if s else fail(404, "Soubor nenalezen")


@route("POST", r"/api/share/([\w-]+)/reactions")
def react(h, sid):
    s, emoji = shares.get(sid), str(h.json().get("emoji") or "")
    if not s:
        return fail(404, "Soubor nenalezen")
    if not emoji or len(emoji) > 16:
        return fail(400, "Neplatná reakce")
    s["reactions"][emoji] += 1
    return 200, dict(reactions_of(s), action="added")


# ── Statistics ──

@route("GET", "/api/upload-stats", auth=True)
def upload_stats(h, a):
    mine, today = my_shares(a), datetime.now(timezone.utc).date()

    def day(x):
        return datetime.fromtimestamp(x["created"], timezone.utc).date()

    daily = []
    for d in (today - timedelta(days=i) for i in range(13, -1, -1)):
        xs = [x for x in mine if day(x) == d]
        c = Counter(x["type"] for x in xs)
        daily.append(dict(day=d.isoformat(), count=len(xs), totalSize=sum(x["size"] for x in xs), videos=c["video"],
                          images=c["image"], galleries=c["gallery"], files=c["archive"]))
    weekly = []
    for start in (today - timedelta(days=today.weekday() + 7 * i) for i in range(3, -1, -1)):
        xs = [x for x in mine if start <= day(x) < start + timedelta(days=7)]
        y, w, _ = start.isocalendar()
        weekly.append(dict(week="%d-W%02d" % (y, w), count=len(xs), totalSize=sum(x["size"] for x in xs)))
    sizes = [x["size"] for x in mine]
    by_type = [dict(file_type=t, count=n, totalSize=sum(x["size"] for x in mine if x["type"] == t))
               for t, n in Counter(x["type"] for x in mine).most_common()]
    totals = dict(totalUploads=len(mine), totalBytes=sum(sizes), avgSize=sum(sizes) / len(sizes) if sizes else 0.0,
                  maxSize=max(sizes, default=0))
    return 200, dict(ok=True, stats=dict(daily=daily, weekly=weekly, byType=by_type, totals=totals))


@route("GET", "/api/stats-detailed")
def stats_detailed(h):
    now = time.time()

    def period(since):
        p = dict(views=0, downloads=0, uploads=0, downloadBytes=0, uploadBytes=0, videoViews=0, imageViews=0, galleryViews=0)
        for at, k, sid, n in events:
            if at >= since:
                p[k + "s"] += 1
                if k != "view":
                    p[k + "Bytes"] += n
                elif shares[sid]["type"] != "archive":
                    p[shares[sid]["type"] + "Views"] += 1
        return p

    hourly = [dict(hour=i, views=0, downloads=0, uploads=0) for i in range(24)]
    for at, k, _, _ in events:
        if at >= now - DAY:
            hourly[datetime.fromtimestamp(at, timezone.utc).hour][k + "s"] += 1
    all_ = list(shares.values())
    by, disk = Counter(s["type"] for s in all_), shutil.disk_usage(".")
    top = sorted(all_, key=lambda s: (-s["views"], -s["downloads"]))[:5]
    return 200, dict(
        period=dict(h24=period(now - DAY), d7=period(now - 7 * DAY), all=period(0)),
        totals=dict(views=sum(s["views"] for s in all_), downloads=sum(s["downloads"] for s in all_),
                    activeShares=sum(s["expires"] > now for s in all_), totalShares=len(all_),
                    totalSize=sum(s["size"] for s in all_), videos=by["video"], images=by["image"],
                    galleries=by["gallery"], others=by["archive"]),
        hourly=hourly,
        topViewed=[dict(id=s["id"], title=s["title"], type=s["type"], views=s["views"], downloads=s["downloads"]) for s in top],
        storage=dict(usedBytes=sum(len(f["data"]) for f in files.values()), diskTotalBytes=disk.total, diskFreeBytes=disk.free))


# ── Shop, game, cards ──

@route("POST", "/api/shop/storage", auth=True)
def buy_storage(h, a):
    tier = h.json().get("tier")
    if tier not in TIERS:
        return fail(400, "Neznámá velikost úložiště")
    price = int(CONFIG["storage_%s_price" % tier])
    refused = pay(a, price, "Úložiště +" + tier.upper())
    if refused:
        return refused
    a["quota"] += TIERS[tier]
    a["purchases"] += 1
    unlock(a)
    return 200, dict(ok=True, cost=price, addedBytes=TIERS[tier], newQuota=a["quota"], permanent=True)


@route("POST", "/api/shop/cosmetic", auth=True)
def buy_cosmetic(h, a):
    b = h.json()
    key = (b.get("type"), b.get("value"))
    if key not in COSMETICS:
        return fail(400, "Neznámý předmět")
    if any((t, v) == key for t, v, _ in a["owned"]):
        return fail(400, "Tento předmět už vlastníte")
    refused = pay(a, COSMETICS[key], "Obchod: %s %s" % key)
    if refused:
        return refused
    a["owned"].append(key + (iso(time.time()),))
    a["purchases"] += 1
    unlock(a)
    return 200, dict(ok=True, cost=COSMETICS[key], type=key[0], value=key[1])


@route("POST", "/api/shop/equip", auth=True)
def equip(h, a):
    b = h.json()
    key = (b.get("type"), b.get("value"))
    if not any((t, v) == key for t, v, _ in a["owned"]):
        return fail(400, "Tento předmět nevlastníte")
    a["equipped"][key[0]] = key[1]
    return 200, dict(ok=True, type=key[0], value=key[1])


@route("POST", "/api/game/play", auth=True)
def game_play(h, a):
    cost = int(CONFIG["game_cost"])
    refused = pay(a, cost, "Hra UnBreak")
    if refused:
        return refused
    a["game"] = True
    return 200, dict(ok=True, cost=cost, credits=a["credits"])


@route("POST", "/api/game/reward", auth=True)
def game_reward(h, a):
    b = h.json()
    if not a["game"]:
        return fail(400, "Žádná zaplacená hra")
    reward = max(0, min(int(b.get("credits") or 0), int(b.get("score") or 0) // 10, REWARD_CAP))
    a["game"] = False
    a["wins"] += 1
    give_credits(a, reward, "Výhra UnBreak")
    unlock(a)
    return 200, dict(ok=True, reward=reward, credits=a["credits"])


@route("GET", "/api/cards", auth=True)
def cards(h, a):
    col = [dict(card(c), owned=c[0] in a["cards"], count=a["cards"].get(c[0], (0, None))[0],
                lastObtained=a["cards"].get(c[0], (0, None))[1]) for c in CARDS]
    owned = [c for c in col if c["owned"]]
    return 200, dict(ok=True, owned=owned, collection=col, uniqueCount=len(owned), totalCards=len(CARDS),
                     progress=len(owned) / len(CARDS))


@route("POST", "/api/cards/open", auth=True)
def open_pack(h, a):
    refused = pay(a, PACK_COST, "Balíček karet")
    if refused:
        return refused
    drawn = draw_card(a)
    unlock(a)
    return 200, dict(ok=True, card=drawn, cost=PACK_COST)


def main():
    global QUOTA, SHARE_DAYS
    ap = argparse.ArgumentParser(description="Stand-in for the app's server (state in memory).")
    ap.add_argument("--port", type=int, default=8765, help="0 picks a free port")
    ap.add_argument("--quota", type=int, default=5 << 30, help="storage quota of a new account, bytes")
    ap.add_argument("--share-days", type=float, default=7, help="how long a new share lives, days")
    args = ap.parse_args()
    QUOTA, SHARE_DAYS = args.quota, args.share_days
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
