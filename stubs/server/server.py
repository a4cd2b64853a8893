"""A stand-in for the account/config/report server the app talks to (the real one can't be had).

Python 3 standard library only. Start: python3 stubs/server/server.py --port 8080
Answers are computed from the request and in-memory state seeded from data.json beside this file.
Envelope: {"code", "message", "data"}; code 1 is success. Codes: 1001 no such user, 1002 user has
no role (nickname) yet, 1003 wrong password, 1004 account exists, 1005 wrong captcha code,
1006 Access-Token does not match, 1007 bad parameters, 1008 no resource for that game/engine,
1009 nickname taken, 1017 captcha required (data: VerifyHostInfo), 1018 captcha frozen;
HTTP 400 with 100001 (data: server time in seconds) when X-Time is more than 5 minutes off.
POST /__reset restores the seed; a JSON body there replaces top-level keys of data.json.
"""
import argparse
import hashlib
import json
import os
import random
import secrets
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
LOCK = threading.Lock()
# 3x5 pixel digits for the captcha image, rows top to bottom.
FONT = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"]


def md5(text):
    return hashlib.md5(text.encode()).hexdigest()


def now():
    return int(time.time())


def ok(data=None):
    return 200, {"code": 1, "message": "success", "data": data}


def err(code, message, data=None, status=200):
    return status, {"code": code, "message": message, "data": data}


def png(code, scale=6):
    """A grey PNG showing the code's digits in black."""
    cols = 4 * len(code) + 1
    rows = [[200] * cols for _ in range(7)]
    for i, ch in enumerate(code):
        for p, bit in enumerate(FONT[int(ch)]):
            if bit == "1":
                rows[1 + p // 3][1 + 4 * i + p % 3] = 0
    raw = b"".join(b"\0" + bytes(v for v in row for _ in range(scale)) for row in rows for _ in range(scale))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    header = struct.pack(">IIBBBBB", cols * scale, 7 * scale, 8, 0, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


class State:
    def __init__(self, overrides=None):
        with open(DATA, encoding="utf-8") as f:
            self.cfg = json.load(f)
        self.cfg.update(overrides or {})
        self.users = {}
        for a in self.cfg["accounts"]:
            u = dict(needSetPwdFlag=False, needTsv=False, nickName=None, country="", email=None)
            u.update(a, password=md5(a["password"]) if a.get("password") else "", token=secrets.token_hex(16))
            self.users[u["userId"]] = u
        self.devices = {}
        self.captcha = {}
        self.appeals = {}
        self.events = []

    def find(self, account):
        for u in self.users.values():
            if account and (u.get("account") == account or str(u["userId"]) == account):
                return u
        return None

    def by_token(self, r):
        return next((u for u in self.users.values() if r.token and u["token"] == r.token), None)

    def new_user(self, r, **fields):
        u = dict(userId=max(self.users, default=10000) + 1, password="", nickName=None, needSetPwdFlag=False,
                 needTsv=False, country="", email=None, registerTime=now(), token=secrets.token_hex(16),
                 region=self.region_for(r.header("appLanguage")))
        u.update(fields)
        self.users[u["userId"]] = u
        return u

    def region_for(self, language):
        return self.cfg["languageRegions"].get(language or "", self.cfg["regions"][0])

    def user_json(self, u, r):
        keys = ("userId", "nickName", "country", "region", "registerTime", "needSetPwdFlag", "needTsv")
        d = {k: u[k] for k in keys}
        device = r.header("bmg-device-id") or r.header("userDeviceId") or ""
        d.update(accessToken=u["token"], clientIp=r.ip, garenaOpenId="",
                 deviceRegisterTime=self.devices.setdefault(device, now()))
        return d

    def login_answer(self, u, r, renew=True):
        """A login-type answer: the user with a fresh token and where to find this server."""
        if renew:
            u["token"] = secrets.token_hex(16)
        d = self.user_json(u, r)
        d.update(httpsDN=r.base, httpDN=r.base)
        if r.header("X-ApiKey") in self.cfg["expiredApiKeys"]:
            d.update(expireMessageAction="showDialog", expireMessage=self.cfg["expireMessage"])
        return ok(d)

    # ---- account calls (TempRemoteService) ----
    def login(self, r):
        form = r.body or {}
        u = self.find(form.get("account"))
        if u is None:
            return err(1001, "account not found")
        limit = self.cfg["captcha"]["wrongPasswordLimit"]
        if u.get("wrong", 0) >= limit:
            return err(1017, "captcha required", {"userId": u["userId"]})
        if not u["password"] or form.get("password") != u["password"]:
            u["wrong"] = u.get("wrong", 0) + 1
            if u["wrong"] >= limit:
                return err(1017, "captcha required", {"userId": u["userId"]})
            return err(1003, "wrong password")
        u["wrong"] = 0
        return self.login_answer(u, r)

    def tourist_login(self, r):
        tourist = r.query.get("touristId")
        if not tourist:
            return err(1007, "touristId missing")
        u = next((u for u in self.users.values() if u.get("touristId") == tourist), None)
        return self.login_answer(u or self.new_user(r, touristId=tourist), r)

    def auth_token(self, r):
        uid = r.header("bmg-user-id") or ""
        u = self.users.get(int(uid)) if uid.isdigit() else None
        if u is None:
            return err(1001, "user not found")
        if r.token != u["token"]:
            return err(1006, "token invalid")
        return self.login_answer(u, r)

    def register(self, r):
        """Makes an account, or sets a new password for the caller's own account."""
        account, form = r.query.get("account"), r.body or {}
        if not account or not form.get("password"):
            return err(1007, "account and password required")
        u = self.find(account)
        if u is not None:
            if r.token != u["token"]:
                return err(1004, "account exists")
            u.update(password=form["password"], needSetPwdFlag=False)
            return self.login_answer(u, r)
        nick = form.get("nickName")
        if nick and self.nick_taken(nick, None):
            return err(1009, "nickname taken")
        return self.login_answer(self.new_user(r, account=account, password=form["password"], nickName=nick), r)

    def lock_region(self, r):
        """Locks the caller to the region in the msg header, else to its language's region."""
        u = self.by_token(r)
        if u is None:
            return err(1006, "token invalid")
        region = r.header("msg") or self.region_for(r.header("appLanguage"))
        if region not in self.cfg["regions"]:
            return err(1007, "unknown region")
        u["region"] = region
        return ok(region)

    def recommend_list(self, r):
        first = self.region_for(r.header("language"))
        return ok([first] + [x for x in self.cfg["regions"] if x != first])

    def verify_settings(self, r):
        uid = r.query.get("userId", "")
        u = self.users.get(int(uid)) if uid.isdigit() else None
        if u is None:
            return err(1001, "user not found")
        return ok({"userId": u["userId"], "hasPassword": bool(u["password"]), "email": u["email"]})

    def account_check(self, r):
        """data is true when the account is not the given user's."""
        u = self.find(r.query.get("account"))
        return ok(u is None or str(u["userId"]) != r.query.get("userId"))

    def nick_taken(self, nick, me):
        return any(u["nickName"] == nick and u is not me for u in self.users.values())

    def random_nickname(self, r):
        parts = self.cfg["nicknames"].get(r.header("language") or "", self.cfg["nicknames"]["en"])
        while True:
            nick = random.choice(parts["first"]) + random.choice(parts["second"]) + str(random.randint(10, 999))
            if not self.nick_taken(nick, None):
                return ok(nick)

    def captcha_user(self, r):
        uid = r.query.get("uid", "")
        return self.users.get(int(uid)) if uid.isdigit() else None

    def validate(self, r):
        u = self.captcha_user(r)
        if u is None:
            return err(1001, "user not found")
        remain = u.get("frozenUntil", 0) - now()
        if remain > 0:
            return err(1018, "too many wrong codes", remain)
        code = self.captcha.get(u["userId"])
        if code and code == r.query.get("code"):
            u.update(wrong=0, vcFails=0)
            del self.captcha[u["userId"]]
            return ok(None)
        u["vcFails"] = u.get("vcFails", 0) + 1
        if u["vcFails"] >= self.cfg["captcha"]["maxValidateFailures"]:
            u.update(vcFails=0, frozenUntil=now() + self.cfg["captcha"]["frozenSeconds"])
        return err(1005, "wrong code")

    def is_frozen(self, r):
        u = self.captcha_user(r)
        if u is None:
            return err(1001, "user not found")
        remain = max(0, u.get("frozenUntil", 0) - now())
        return ok({"frozen": remain > 0, "failedTimes": u.get("vcFails", 0), "remainSeconds": remain})

    def captcha_image(self, r):
        u = self.captcha_user(r)
        if u is None:
            return err(1001, "user not found")
        code = "".join(random.choice("0123456789") for _ in range(self.cfg["captcha"]["codeLength"]))
        self.captcha[u["userId"]] = code
        return 200, png(code), {"Content-Type": "image/png", "X-Captcha-Code": code}

    def appeal_status(self, r):
        uid = r.query.get("userId", "")
        u = self.users.get(int(uid)) if uid.isdigit() else None
        if u is None:
            return err(1001, "user not found")
        a = self.appeals.get(u["userId"], {})
        return ok({"userId": u["userId"], "status": a.get("status", 0), "submitTime": a.get("submitTime", 0)})

    def appeal_info(self, r):
        form = r.body or {}
        u = self.users.get(form.get("userId"))
        if u is None:
            return err(1001, "user not found")
        if not form.get("email"):
            return err(1007, "email required")
        self.appeals[u["userId"]] = dict(form, status=1, submitTime=now())
        return ok(None)

    # ---- user details, game resources, reports ----
    def details(self, r):
        u = self.by_token(r)
        if u is None:
            return err(1006, "token invalid")
        if not u["nickName"]:
            return err(1002, "user not exist")
        return ok(self.user_json(u, r))

    def make_role(self, r):
        u = self.by_token(r)
        if u is None:
            return err(1006, "token invalid")
        nick = ((r.body or {}).get("nickName") or "").strip()
        if not nick:
            return err(1007, "nickName required")
        if self.nick_taken(nick, u):
            return err(1009, "nickname taken")
        u["nickName"] = nick
        return ok(self.user_json(u, r))

    def res_version(self, r):
        entries = [e for e in self.cfg["resVersions"].get(r.query.get("gameId"), [])
                   if str(e["engineVersion"]) == r.query.get("engineVersion")]
        if not entries:
            return err(1008, "no resources for this game and engine")
        latest = max(entries, key=lambda e: e["id"])
        keys = ("version", "id", "size", "channel", "upgradeTime")
        return ok(dict({k: latest[k] for k in keys}, downloadAddr=r.base + latest["file"]))

    def report(self, r):
        body = r.body or {}
        if not body.get("event"):
            return err(1007, "event required")
        self.events.append({"event": body["event"], "distinctId": body.get("distinctId"),
                            "properties": body.get("properties") or {}, "time": now()})
        return ok(len(self.events))


ROUTES = {
    ("POST", "/user/api/v4/account/login"): State.login,
    ("GET", "/user/api/v5/account/auth-token"): State.auth_token,
    ("POST", "/user/api/v3/account/tourist/login"): State.tourist_login,
    ("POST", "/user/api/v1/lock/region"): State.lock_region,
    ("GET", "/user/api/v1/region/recommend/list"): State.recommend_list,
    ("POST", "/user/api/v3/account/register"): State.register,
    ("GET", "/user/api/v3/users/verify/user/security/settings"): State.verify_settings,
    ("POST", "/user/api/v1/account/invalid/check"): State.account_check,
    ("GET", "/user/api/v1/user/random/nickname"): State.random_nickname,
    ("POST", "/user/api/v1/vc/validate"): State.validate,
    ("GET", "/user/api/v1/vc/is-frozen"): State.is_frozen,
    ("GET", "/user/api/v1/vc/cimage"): State.captcha_image,
    ("GET", "/user/api/v1/new/appeal/status"): State.appeal_status,
    ("POST", "/user/api/v1/new/appeal/info/handle"): State.appeal_info,
    ("GET", "/user/api/v1/user/details"): State.details,
    ("POST", "/user/api/v1/user/details"): State.make_role,
    ("GET", "/notice/api/v1/server-notice/config"): lambda s, r: ok(s.cfg["notices"].get(r.header("language"))),
    ("GET", "/config/files/indiegame-new-bed-war-check-version"): lambda s, r: ok(s.cfg["appVersion"]),
    ("GET", "/server-time"): lambda s, r: ok(now()),
    ("GET", "/game/api/v1/game/res/version"): State.res_version,
    ("POST", "/report/api/v1/events"): State.report,
    ("GET", "/report/api/v1/events"): lambda s, r: ok(s.events),
}


class Handler(BaseHTTPRequestHandler):
    state = None

    def header(self, name):
        return self.headers.get(name)

    def handle_any(self, method):
        url = urlsplit(self.path)
        self.query = dict(parse_qsl(url.query))
        self.ip = self.client_address[0]
        self.base = "http://" + (self.header("Host") or "%s:%d" % self.server.server_address)
        self.token = self.header("Access-Token") or ""
        raw = self.rfile.read(int(self.header("Content-Length") or 0))
        try:
            self.body = json.loads(raw) if raw else None
        except ValueError:
            self.body = None
        answer = self.route(method, url.path)
        status, payload, headers = answer if len(answer) == 3 else answer + ({"Content-Type": "application/json"},)
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method, path):
        sent = self.header("X-Time")
        if sent is not None and not (sent.isdigit() and abs(int(sent) - now()) <= 300):
            return err(100001, "time out of sync", now(), status=400)
        with LOCK:
            if (method, path) == ("POST", "/__reset"):
                Handler.state = State(self.body)
                return ok(None)
            handler = ROUTES.get((method, path))
            if handler is None:
                return err(404, "no such path", status=404)
            return handler(Handler.state, self)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--host", default="127.0.0.1")
    args = parser.parse_args()
    Handler.state = State()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("stand-in server on http://%s:%d" % (args.host, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
