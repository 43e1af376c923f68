#!/usr/bin/env python3
"""Stand-in for the e-book web service that CBDWebServiceRequest calls (it can't be had here).

A small working replacement built from the app's callers: it reads the sample store in
stubs/store.json (one account, its library, the books' parts, CSS, contents, Bible references,
repeated images, demo books and related books) and answers
{scheme}://{host}/ws/public/{domain}/{category}[/{object}][/{action}][/{arguments...}]
with JSON. Parameters are read from the query string and the form body alike, whatever the method.
Logins, library pages, positions, bookmarks, notes, searches and demo books are real work on
in-memory state; covers are served at /covers/. Parts and the repeated image go out Block TEA
(XXTEA) encrypted behind a 50-character header and a fresh 16-character key.

Start: python3 stubs/ebook_service.py PORT   (0 picks a free port; the first line names it)
"""
import base64
import html.parser
import json
import os
import random
import re
import string
import struct
import sys
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DELTA = 0x9E3779B9
MASK = 0xFFFFFFFF
VOID_TAGS = {"area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "source", "wbr"}


def xxtea_encrypt(data, key):
    """Corrected Block TEA over little-endian words; data is NUL-padded to two words at least."""
    data += b"\0" * (-len(data) % 4)
    data += b"\0" * max(0, 8 - len(data))
    v = list(struct.unpack("<%dI" % (len(data) // 4), data))
    k = struct.unpack("<4I", key)
    n, total, z = len(v), 0, v[-1]
    for _ in range(6 + 52 // n):
        total = (total + DELTA) & MASK
        e = (total >> 2) & 3
        for p in range(n):
            y = v[(p + 1) % n]
            mx = ((((z >> 5) ^ (y << 2) & MASK) + ((y >> 3) ^ (z << 4) & MASK)) & MASK) ^ (((total ^ y) + (k[(p & 3) ^ e] ^ z)) & MASK)
            v[p] = z = (v[p] + mx) & MASK
    return struct.pack("<%dI" % n, *v)


def encrypt_for_app(text, header):
    """The 50-character header, the 16-character key, then Base64 of the cipher text."""
    key = "".join(random.choice(string.ascii_letters + string.digits) for _ in range(16))
    cipher = xxtea_encrypt(text.encode("utf-8"), key.encode("ascii"))
    return header.ljust(50, "-")[:50] + key + base64.b64encode(cipher).decode("ascii")


def encode_part(number):
    """Helper/StringEncoder.encode: each character as "0" and its octal code."""
    return "".join("0" + format(ord(c), "o") for c in str(number))


def decode_part(encoded):
    return int("".join(chr(int(encoded[i:i + 3], 8)) for i in range(0, len(encoded), 3)))


class TopLevelElements(html.parser.HTMLParser):
    """The text of each top-level element of a part, in order: element n is the n-th of them."""

    def __init__(self, content):
        super().__init__(convert_charrefs=True)
        self.depth, self.texts = 0, []
        self.feed(content)
        self.close()

    def handle_starttag(self, tag, attrs):
        if self.depth == 0:
            self.texts.append("")
        if tag not in VOID_TAGS:
            self.depth += 1

    def handle_startendtag(self, tag, attrs):
        if self.depth == 0:
            self.texts.append("")

    def handle_endtag(self, tag):
        if tag not in VOID_TAGS:
            self.depth = max(0, self.depth - 1)

    def handle_data(self, data):
        if self.depth > 0:
            self.texts[-1] += data


class Store:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        self.lock = threading.Lock()
        self.books = {b["ebook_id"]: b for b in data["books"]}
        self.account = data["account"]
        self.latest_version = data["latest_version"]
        self.demo_books = list(data["demo_books"])
        self.library = list(self.account["library"])
        self.inactive = set()
        self.reported = set()  # inactive books that an update has listed once
        self.device_token = None
        self.session_token = None
        self.positions = {}  # book id -> {"current": class name, "bookmarks": {class name: bookmark}}
        self.notes = {}  # note id -> {"book": id, "class_name": class name, "text": text}
        self.next_note_id = 1

    def entry(self, book_id, cover_base, with_positions=True):
        b = self.books[book_id]
        entry = {
            "ebook_id": book_id, "title": b["title"], "img_src": cover_base + b["cover"], "sku": "SKU" + book_id,
            "sort_title": re.sub(r"^(the|a|an) ", "", b["title"].lower()), "author": b["author"],
            "sort_author": b.get("sort_author", b["author"]), "description": b.get("description", ""),
            "version": b.get("version", "1"), "item_count": len(self.parts(book_id)), "type": b.get("type", "full"),
            "pricing_type": b.get("pricing_type", "paid"), "cbd_price": b.get("cbd_price", "9.99"),
            "last_accessed_epoch": b["last_accessed_epoch"], "order_id": "W" + book_id,
            "detail_page_url": b.get("detail_page_url"),
            "accessibility_message": b.get("accessibility_message", "This eBook is accessible."),
            "status": "Inactive" if book_id in self.inactive else "Active", "bookmarks": None, "class_name": None}
        if with_positions:
            positions = self.positions.get(book_id, {})
            entry["bookmarks"] = self.bookmark_items(book_id) or None
            entry["class_name"] = positions.get("current")
        return entry

    def parts(self, book_id):
        b = self.books[book_id]
        if "parts" in b:
            return b["parts"]
        return [{"title": b["title"], "content": "<h1>%s</h1><p>%s</p>" % (b["title"], b.get("description", b["author"]))}]

    def bookmark_items(self, book_id):
        items = []
        for class_name, mark in self.positions.get(book_id, {}).get("bookmarks", {}).items():
            item = {"class_name": class_name, "item_title": mark["item_title"], "snippet": mark["snippet"],
                    "note_id": mark["note_id"]}
            if mark["note_id"]:
                item["note"] = self.notes[mark["note_id"]]["text"]
            items.append(item)
        return items

    def book_positions(self, book_id):
        return self.positions.setdefault(book_id, {"current": None, "bookmarks": {}})

    def search(self, book_id, query):
        terms = [t.lower() for t in query.split() if t]
        results = []
        for number, part in enumerate(self.parts(book_id), start=1):
            for element, text in enumerate(TopLevelElements(part["content"]).texts, start=1):
                if terms and all(t in text.lower() for t in terms):
                    snippet = re.sub("(%s)" % "|".join(re.escape(t) for t in terms),
                                     r"<endeca_term>\1</endeca_term>", text.strip(), flags=re.IGNORECASE)
                    results.append({"item_sort_order": encode_part(number), "element_number": element, "snippet": snippet})
        return {"status": "success", "num_results": len(results), "results": results}


FAILURE = {"status": "failure"}
INVALID_SESSION = {"status": "failure", "message": "Invalid session token"}


def new_token(prefix):
    return prefix + "".join(random.choice(string.ascii_lowercase + string.digits) for _ in range(24))


def handle(store, route, args, params, base):
    """Answers one call: route is category/object/action as the app builds it, args the rest."""
    covers = base + "/covers/"
    session_ok = params.get("s") is not None and params.get("s") == store.session_token
    device_ok = len(args) > 0 and args[-1] == store.device_token and store.device_token is not None

    if route == "user/login":
        ok = False
        if params.get("email", "").strip().lower() == store.account["email"].lower():
            password = params.get("password")
            if "sessiontoken" in params:
                ok = store.session_token is not None and params["sessiontoken"] == store.session_token
            elif password is not None and params.get("crypt") == "1":
                try:
                    ok = base64.urlsafe_b64decode(password.strip()).decode("utf-8") == store.account["password"].lower()
                except ValueError:
                    ok = False
            elif password is not None:
                ok = password.lower() == store.account["password"].lower()
        if not ok:
            return {"status": "failure", "message": "Invalid email or password"}
        store.device_token = store.device_token or new_token("dt")
        store.session_token = new_token("st")
        return {"status": "success", "device_token": store.device_token, "session_token": store.session_token,
                "email": store.account["email"]}

    if route in ("user/library/get", "user/library/get-inactives") and not device_ok:
        return {"status": "blocked", "message": "This device is no longer registered to your account. Please log in again."}

    if route == "user/library/get":
        # Newest first. A sync (mode=update) also lists each inactive book once, for the app to drop it.
        ids = sorted(store.library, key=lambda i: -store.books[i]["last_accessed_epoch"])
        active = [i for i in ids if i not in store.inactive]
        answer = {"status": "success", "total_records": len(active)}
        if params.get("mode") == "update":
            answer["entries"] = [store.entry(i, covers) for i in ids if i not in store.reported]
            store.reported.update(store.inactive)
            return answer
        offset, page = 0, active
        if params.get("paginate") == "1":
            offset = int(params.get("offset", 0))
            page = active[offset:offset + int(params.get("records_per_page", 25))]
            answer["paginate"] = 1
        answer["entries"] = [store.entry(i, covers) for i in page]
        if offset + len(page) >= len(active):
            # Once the whole library has been delivered, the account's refunded orders turn inactive.
            store.inactive.update(store.account["inactive_after_delivery"])
        return answer

    if route == "user/library/get-inactives":
        return {"status": "success", "entries": [store.entry(i, covers, False) for i in store.library if i in store.inactive]}

    if route == "user/library/add-demo-ebook":
        if not session_ok:
            return INVALID_SESSION
        book_id = args[0][3:]
        if not device_ok or book_id not in store.demo_books:
            return {"status": "failure", "message": "This eBook is not available."}
        store.demo_books.remove(book_id)
        store.library.append(book_id)
        return {"status": "success"}

    if route.startswith("demoebooklist/get"):
        if not device_ok:
            return FAILURE
        return {"status": "success", "results": [store.entry(i, covers, False) for i in store.demo_books]}

    if route.startswith("ebook/") and args and args[0] not in store.books:
        return FAILURE
    if route in ("ebook/xhtml/get", "ebook/image/get-repeated-images", "ebook/metadata/get", "ebook/css/get") and not session_ok:
        return INVALID_SESSION

    if route == "ebook/xhtml/get":
        book_id, encoded = args[0], args[1]
        parts = store.parts(book_id)
        number = decode_part(encoded)
        if not 1 <= number <= len(parts):
            return FAILURE
        content = encrypt_for_app(parts[number - 1]["content"], "cbd;xhtml;%s;%s;" % (book_id, encoded))
        return {"status": "success", "ebook_id": book_id, "title": parts[number - 1]["title"],
                "items": [{"item_number": encoded, "content": content, "encrypted": "yes"}]}

    if route == "ebook/image/get-repeated-images":
        images = []
        for image in store.books[args[0]].get("repeated_images", []):
            with open(os.path.join(HERE, "images", image["file"]), "rb") as f:
                data_url = "data:image/png;base64," + base64.b64encode(f.read()).decode("ascii")
            images.append({"identifier": image["identifier"], "encrypted": "yes",
                           "contents": encrypt_for_app(data_url, "cbd;image;%s;%s;" % (args[0], image["identifier"]))})
        return {"status": "success", "repeated_images": images}

    if route == "ebook/metadata/get":
        b = store.books[args[0]]
        return {"status": "success", "toc_elements": b.get("toc", []), "bible_reference_elements": b.get("bible")}

    if route == "ebook/css/get":
        return {"status": "success", "items": [{"content": store.books[args[0]].get("css", "p { margin: 0; }")}]}

    if route.startswith("ebook/search"):
        if not device_ok:
            return FAILURE
        return store.search(args[0], urllib.parse.unquote_plus(args[1]))

    if route.startswith("user/position/") or route.startswith("user/note/"):
        if not device_ok:
            return FAILURE
        if route == "user/position/get-bookmarks":
            return {"status": "success", "items": store.bookmark_items(args[0])}
        if route == "user/position/get-current-position":
            current = store.book_positions(args[0])["current"]
            return {"status": "success", "item": {"class_name": current} if current else {}}
        if route in ("user/position/create", "user/position/remove", "user/note/create"):
            book_id, encoded, element = args[0], args[1], args[2]
            class_name = "cbd--position-%s-%s-%s" % (book_id, encoded, element)
            positions = store.book_positions(book_id)
            if route == "user/position/remove":
                mark = positions["bookmarks"].pop(class_name, None)
                if mark and mark["note_id"]:
                    store.notes.pop(mark["note_id"], None)
                return {"status": "success"}
            if route == "user/position/create" and params.get("position_type") == "current":
                positions["current"] = class_name
                if "timestamp" in params:
                    store.books[book_id]["last_accessed_epoch"] = int(params["timestamp"])
                return {"status": "success"}
            mark = positions["bookmarks"].setdefault(class_name, {"item_title": "", "snippet": "", "note_id": 0})
            if route == "user/note/create":
                mark["note_id"] = store.next_note_id
                store.notes[store.next_note_id] = {"book": book_id, "class_name": class_name, "text": params.get("note", "")}
                store.next_note_id += 1
                return {"status": "success", "note_id": mark["note_id"]}
            mark["item_title"] = params.get("item_title", mark["item_title"])
            mark["snippet"] = params.get("snippet", mark["snippet"])
            return {"status": "success"}
        if route in ("user/note/set", "user/note/remove"):
            note = store.notes.get(int(args[0]))
            if note is None or note["book"] != args[1]:
                return FAILURE
            if route == "user/note/set":
                note["text"] = params.get("note", "")
            else:
                del store.notes[int(args[0])]
                store.book_positions(args[1])["bookmarks"][note["class_name"]]["note_id"] = 0
            return {"status": "success"}

    if route.startswith("ad/ebookupsell/get"):
        book_id = args[0][3:]
        products = [dict(p, image_url=covers + p["image_url"]) for p in store.books.get(book_id, {}).get("related", [])]
        return {"status": "success", "prod_auth_count": len(products), "prod_auth_products": products}

    if route.startswith("client/get-latest-version"):
        return dict(store.latest_version[args[0]], status="success")

    return FAILURE


# Calls by category: how many leading path segments name the call (category, object, action).
ROUTE_LENGTHS = {"user": 3, "ebook": 3, "ad": 3, "client": 2, "demoebooklist": 2}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def do_GET(self):
        self.answer()

    def do_POST(self):
        self.answer()

    def answer(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path.startswith("/covers/"):
            name = os.path.basename(url.path)
            path = os.path.join(HERE, "covers", name)
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.send(200, f.read(), "image/png")
            return self.send(404, b"", "text/plain")
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8") if length else ""
        params = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        params.update(urllib.parse.parse_qsl(body, keep_blank_values=True))
        segments = [urllib.parse.unquote(s) for s in url.path.split("/") if s]
        if len(segments) < 4 or segments[:2] != ["ws", "public"]:
            return self.send(404, json.dumps(FAILURE).encode(), "application/json")
        category = segments[3]
        route_length = ROUTE_LENGTHS.get(category, 1)
        if category == "ebook" and len(segments) > 4 and segments[4] == "search":
            route_length = 2
        route = "/".join(segments[3:3 + route_length])
        args = segments[3 + route_length:]
        base = "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address)
        with self.server.store.lock:
            try:
                result = handle(self.server.store, route, args, params, base)
            except (KeyError, IndexError, ValueError):
                result = FAILURE
        self.send(200, json.dumps(result).encode("utf-8"), "application/json")

    def send(self, code, payload, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def log_message(self, format, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))
        sys.stderr.flush()


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.store = Store(os.path.join(HERE, "store.json"))
    print("ebook service listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
