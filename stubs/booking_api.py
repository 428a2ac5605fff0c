#!/usr/bin/env python3
"""Stand-in for the booking API that DPNE Scanner talks to, written from the app's calls.

Serves the users and departments of data.json beside this file, opens sessions, and books jobs
into and out of departments in memory. Start: python3 stubs/booking_api.py [port] (default 8080).
"""
import json
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")) as f:
    DATA = json.load(f)
USERS = {u["Code"] for u in DATA["Users"]}
DEPARTMENTS = {d["Code"] for d in DATA["Departments"]}
sessions = {}  # session ID -> (user, department, device)
booked = {}    # job -> department it is booked into


def new_session(body):
    if body.get("sUser") not in USERS:
        return "BADUSER"
    if body.get("sDepartment") not in DEPARTMENTS:
        return "BADDEPT"
    session = uuid.uuid4().hex
    sessions[session] = (body["sUser"], body["sDepartment"], body.get("sDeviceID"))
    return session


def book(body, into):
    session = sessions.get(body.get("sSessionID"))
    if session is None:
        print("refused: bad session", body.get("sSessionID"), flush=True)
        return "BADSESSION"
    job, dept = str(body.get("sJob", "")), body.get("sDepartment")
    if not into and booked.get(job) != dept:
        print(f"refused: job {job} is not booked into {dept}", flush=True)
        return f"Job {job} is not booked into {dept}"
    if into:
        booked[job] = dept
    else:
        del booked[job]
    print(f"job {job} booked {'into' if into else 'out of'} {dept} by {session[0]}", flush=True)
    return "OK"


class Handler(BaseHTTPRequestHandler):
    def reply(self, value):
        data = json.dumps(value).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/UsersAndDepartments/JSON":
            self.reply(DATA)
        else:
            self.send_error(404)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        if self.path == "/NewSessionID/JSON":
            self.reply(new_session(body))
        elif self.path == "/BookJobIntoDepartment/JSON":
            self.reply(book(body, True))
        elif self.path == "/BookJobOutOfDepartment/JSON":
            self.reply(book(body, False))
        else:
            self.send_error(404)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"booking API stand-in on http://localhost:{port}", flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
