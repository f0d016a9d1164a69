# Stands in for the Windows host's shared machinery behind its programs: drive paths, the registry
# store, the service control manager's service list, the share list and the process table.
# Used by the stand-in programs in stubs/windows/bin and stubs/windows/batches.
"""Shared helpers of the stand-in Windows programs.

The host root is $HOST_ROOT, else the working directory. It holds the drive as a folder named
"C:" and the programs' state under .windows/:
  registry          JSON object {"<full key path>": {"<value name>": [<type>, <data>]}}
  services/<Name>   key=value lines (name, binpath, start, obj, state=RUNNING|STOPPED, pid, ...)
  shares            name=path lines (path in Windows form)
"""
import fcntl
import json
import os
import re
import signal
import sys
import time


def root():
    return os.path.abspath(os.environ.get("HOST_ROOT") or os.getcwd())


def state_dir(*parts):
    return os.path.join(root(), ".windows", *parts)


def out(text, stream=None):
    """Writes text as Windows programs do (CRLF line ends) and flushes."""
    stream = stream or sys.stdout
    stream.buffer.write(text.replace("\r\n", "\n").replace("\n", "\r\n").encode("utf-8", "replace"))
    stream.flush()


def err(text):
    out(text, sys.stderr)


# ---------------------------------------------------------------- arguments and paths

def rejoin(args):
    """Undoes Runtime.exec(String) splitting: "a b" arrives as '"a', 'b"'. Outer quotes go."""
    res, i = [], 0
    while i < len(args):
        a = args[i]
        i += 1
        if a.startswith('"') and (len(a) == 1 or not a.endswith('"')):
            parts = [a]
            while i < len(args):
                parts.append(args[i])
                i += 1
                if parts[-1].endswith('"'):
                    break
            a = " ".join(parts)
        if len(a) >= 2 and a[0] == '"' and a[-1] == '"':
            a = a[1:-1]
        res.append(a)
    return res


def winpath(path, base=None):
    """A Windows or Linux path as a Linux path: backslashes become slashes and a drive path
    (C:\\x) lands in the folder "C:" of the host root, which a path names once. Existing parts are
    matched without regard to case, as Windows does."""
    p = path.strip().strip('"').replace("\\", "/")
    m = re.match(r"^([A-Za-z]):(/|$)(.*)$", p)
    if m:
        p = os.path.join(root(), m.group(1).upper() + ":", m.group(3))
    elif not p.startswith("/"):
        p = os.path.join(base or os.getcwd(), p)
    p = os.path.normpath(p) if p != "/" else p
    r = root()
    if r != "/" and (p == r + r or p.startswith(r + r + "/")):  # the host root named twice in a row is named once
        p = p[len(r):]
    return case_insensitive(p)


def case_insensitive(path):
    if os.path.lexists(path):
        return path
    parts = path.split("/")
    cur = "/" if path.startswith("/") else ""
    for i, part in enumerate(parts):
        if not part:
            continue
        cand = os.path.join(cur, part) if cur else part
        if not os.path.lexists(cand):
            try:
                match = [e for e in os.listdir(cur or ".") if e.lower() == part.lower()]
            except OSError:
                match = []
            if not match:
                return os.path.join(cand, *parts[i + 1:])
            cand = os.path.join(cur, match[0]) if cur else match[0]
        cur = cand
    return cur


def to_windows(path):
    """A Linux path inside the host root in Windows form: <root>/C:/a/b gives C:\\a\\b. Other
    paths of the root are the installer's own folder, C:\\Program Files\\Dalet\\DaletInstaller."""
    r = root()
    p = os.path.abspath(path)
    if p != r and not p.startswith(r + "/"):
        return None
    rel = os.path.relpath(p, r)
    m = re.match(r"^([A-Za-z]):(/.*)?$", rel)
    if m:
        return (m.group(1).upper() + ":" + (m.group(2) or "\\")).replace("/", "\\")
    return "C:\\Program Files\\Dalet\\DaletInstaller\\" + rel.replace("/", "\\")


class Locked:
    """An exclusive lock on a state file's companion .lock file."""

    def __init__(self, path):
        self.path = path + ".lock"

    def __enter__(self):
        os.makedirs(os.path.dirname(self.path), exist_ok=True)
        self.fd = open(self.path, "a")
        fcntl.flock(self.fd, fcntl.LOCK_EX)
        return self

    def __exit__(self, *exc):
        fcntl.flock(self.fd, fcntl.LOCK_UN)
        self.fd.close()


def write_atomic(path, text):
    tmp = "%s.%d.tmp" % (path, os.getpid())
    with open(tmp, "w", encoding="utf-8") as f:
        f.write(text)
    os.replace(tmp, path)


# ---------------------------------------------------------------- registry

HIVES = {"HKLM": "HKEY_LOCAL_MACHINE", "HKCU": "HKEY_CURRENT_USER", "HKCR": "HKEY_CLASSES_ROOT",
         "HKU": "HKEY_USERS", "HKCC": "HKEY_CURRENT_CONFIG"}


def key_path(path, view=64):
    """Canonical key path (long hive name) or None for a bad name. In the 32-bit view
    HKLM\\SOFTWARE\\x is HKLM\\SOFTWARE\\Wow6432Node\\x, as on 64-bit Windows."""
    parts = [p for p in path.strip().split("\\") if p]
    if not parts:
        return None
    hive = parts[0].upper()
    hive = HIVES.get(hive, hive)
    if hive not in HIVES.values():
        return None
    parts[0] = hive
    if view == 32 and hive == "HKEY_LOCAL_MACHINE" and len(parts) >= 2 and parts[1].lower() == "software" \
            and (len(parts) == 2 or parts[2].lower() != "wow6432node"):
        parts.insert(2, "Wow6432Node")
    return "\\".join(parts)


class Registry:
    """The registry store; use as a context manager to hold the lock and save changes."""

    def __init__(self):
        self.path = state_dir("registry")

    def __enter__(self):
        self.lock = Locked(self.path).__enter__()
        try:
            with open(self.path, encoding="utf-8") as f:
                self.keys = json.load(f)
        except FileNotFoundError:
            self.keys = {}
        self.changed = False
        return self

    def __exit__(self, *exc):
        try:
            if self.changed and exc[0] is None:
                write_atomic(self.path, json.dumps(self.keys, indent=1, ensure_ascii=False) + "\n")
        finally:
            self.lock.__exit__()

    def find(self, path):
        """The stored spelling of a key, or None."""
        if path is None:
            return None
        if "\\" not in path:
            return path
        low = path.lower()
        for k in self.keys:
            if k.lower() == low:
                return k
        return None

    def exists(self, path):
        return self.find(path) is not None

    def create(self, path):
        parts = path.split("\\")
        for n in range(2, len(parts) + 1):
            sub = "\\".join(parts[:n])
            if self.find(sub) is None:
                self.keys[sub] = {}
                self.changed = True
        return self.find(path)

    def values(self, path):
        return self.keys.get(self.find(path), {}) if "\\" in path else {}

    def value(self, path, name):
        for n, v in self.values(path).items():
            if n.lower() == name.lower():
                return n, v
        return None

    def set_value(self, path, name, vtype, data):
        k = self.create(path)
        old = self.value(k, name)
        if old:
            del self.keys[k][old[0]]
        self.keys[k][name] = [vtype, data]
        self.changed = True

    def delete_value(self, path, name):
        old = self.value(path, name)
        if not old:
            return False
        del self.keys[self.find(path)][old[0]]
        self.changed = True
        return True

    def tree(self, path):
        """The stored keys at and below path."""
        low = self.find(path).lower()
        return [k for k in self.keys if k.lower() == low or k.lower().startswith(low + "\\")]

    def subkeys(self, path):
        low = path.lower() + "\\"
        return sorted((k for k in self.keys if k.lower().startswith(low) and "\\" not in k[len(low):]),
                      key=str.lower)

    def delete_tree(self, path):
        for k in self.tree(path):
            del self.keys[k]
        self.changed = True

    def copy_tree(self, src, dst, recursive=True):
        """Copies values (and subkeys) of src into dst, replacing values of the same name."""
        src = self.find(src)
        for k in (self.tree(src) if recursive else [src]):
            target = dst + k[len(src):]
            self.create(target)
            for name, v in self.keys[k].items():
                self.set_value(target, name, v[0], v[1])


def format_value(name, vtype, data):
    if vtype == "REG_DWORD":
        data = "0x%x" % int(data)
    elif vtype == "REG_QWORD":
        data = "0x%x" % int(data)
    elif vtype == "REG_MULTI_SZ" and isinstance(data, list):
        data = "\\0".join(data)
    return "    %s    %s    %s" % (name or "(Default)", vtype, data)


# ---------------------------------------------------------------- services

def service_file(name):
    d = state_dir("services")
    if os.path.isdir(d):
        for f in os.listdir(d):
            if f.lower() == name.lower() and not f.endswith(".lock"):
                return os.path.join(d, f)
    return None


def read_service(name):
    path = service_file(name)
    if not path:
        return None
    svc = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            if "=" in line:
                k, v = line.rstrip("\n").split("=", 1)
                svc[k] = v
    svc.setdefault("name", os.path.basename(path))
    if svc.get("state") == "RUNNING" and svc.get("pid") and not alive(int(svc["pid"])):
        svc["state"], svc["pid"] = "STOPPED", ""
        write_service(svc)
    return svc


def write_service(svc):
    d = state_dir("services")
    os.makedirs(d, exist_ok=True)
    path = service_file(svc["name"]) or os.path.join(d, svc["name"])
    write_atomic(path, "".join("%s=%s\n" % (k, v) for k, v in svc.items()))


def delete_service(name):
    path = service_file(name)
    if path:
        os.remove(path)


def all_services():
    d = state_dir("services")
    if not os.path.isdir(d):
        return []
    return [s for s in (read_service(f) for f in sorted(os.listdir(d)) if not f.endswith((".lock", ".tmp"))) if s]


def command_argv(cmdline):
    """A service's binary path (a Windows command line) as argv."""
    line = cmdline.replace('\\"', '"').strip()
    if line.startswith('"'):
        end = line.find('"', 1)
        end = len(line) if end < 0 else end
        return [winpath(line[1:end])] + line[end + 1:].split()
    tokens = line.split()
    for n in range(len(tokens), 0, -1):
        cand = winpath(" ".join(tokens[:n]))
        if os.path.isfile(cand):
            return [cand] + tokens[n:]
    return [winpath(tokens[0])] + tokens[1:] if tokens else []


def start_service(svc):
    """Starts the service program detached; returns None or a (code, message) error."""
    argv = command_argv(svc.get("binpath", ""))
    if not argv or not os.path.isfile(argv[0]):
        return 2, "System error 2 has occurred.\n\nThe system cannot find the file specified.\n"
    import subprocess
    try:
        proc = subprocess.Popen(runnable(argv), cwd=root(), stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL,
                                stderr=subprocess.DEVNULL, start_new_session=True, close_fds=True)
    except OSError as e:
        return 2, "System error 2 has occurred.\n\n%s\n" % e
    time.sleep(0.2)
    if proc.poll() is not None:
        return 1067, "System error 1067 has occurred.\n\nThe process terminated unexpectedly.\n"
    svc["state"], svc["pid"] = "RUNNING", str(proc.pid)
    write_service(svc)
    return None


def stop_service(svc):
    pid = svc.get("pid")
    if pid:
        kill(int(pid), force=False)
    svc["state"], svc["pid"] = "STOPPED", ""
    write_service(svc)


def runnable(argv):
    """argv made runnable: a script without its execute bit runs through its #! interpreter."""
    path = argv[0]
    if os.access(path, os.X_OK):
        return argv
    try:
        with open(path, "rb") as f:
            first = f.readline(200)
    except OSError:
        return argv
    if first.startswith(b"#!"):
        return first[2:].decode().split() + argv
    return ["sh"] + argv


# ---------------------------------------------------------------- processes

INTERPRETERS = re.compile(r"^((ba|da|k|z)?sh|python[0-9.]*|perl|env)$")


def alive(pid):
    try:
        with open("/proc/%d/stat" % pid) as f:
            return f.read().rsplit(")", 1)[1].split()[0] != "Z"
    except (OSError, IndexError):
        return False


def processes():
    """(pid, ppid, program path, argv) of every visible process. For a script run by an
    interpreter the program is the script, as Windows names a process after its .exe."""
    res = []
    for d in os.listdir("/proc"):
        if not d.isdigit():
            continue
        pid = int(d)
        try:
            with open("/proc/%d/cmdline" % pid, "rb") as f:
                argv = [a.decode("utf-8", "replace") for a in f.read().split(b"\0")[:-1]]
            with open("/proc/%d/stat" % pid) as f:
                stat = f.read().rsplit(")", 1)[1].split()
            if stat[0] == "Z" or not argv:
                continue
            cwd = os.readlink("/proc/%d/cwd" % pid)
            try:
                exe = os.readlink("/proc/%d/exe" % pid)
            except OSError:
                exe = argv[0]
        except OSError:
            continue
        prog = exe
        if INTERPRETERS.match(os.path.basename(exe)) or INTERPRETERS.match(os.path.basename(argv[0])):
            rest = argv[1:]
            while rest and (rest[0].startswith("-") or "=" in rest[0]):
                if rest[0] in ("-c", "-m"):
                    rest = []
                    break
                rest = rest[1:]
            if rest:
                prog = os.path.join(cwd, rest[0])
        res.append((pid, int(stat[1]), os.path.normpath(prog), argv))
    return res


def kill(pid, force=True):
    try:
        os.kill(pid, signal.SIGKILL if force else signal.SIGTERM)
    except ProcessLookupError:
        return False
    if not force:
        for _ in range(20):
            if not alive(pid):
                break
            time.sleep(0.1)
        else:
            try:
                os.kill(pid, signal.SIGKILL)
            except ProcessLookupError:
                pass
    for svc in all_services():
        if svc.get("pid") == str(pid):
            svc["state"], svc["pid"] = "STOPPED", ""
            write_service(svc)
    return True
