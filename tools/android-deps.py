#!/usr/bin/env python3
"""Flatten the dependency graph of Android libraries (AARs) into an explicit
Maven <dependency> list.

Why: Google's POMs are not Maven-friendly: AAR dependencies are often declared
without <type>aar</type> (material), and AndroidX pins siblings with strict
ranges like [2.4.1,2.4.1] that Maven's conflict resolver rejects.  Gradle never
sees this (it reads .module files).  So we resolve the graph here, Gradle-style
(highest requested version wins), and write every node as a direct dependency
with the right <type> and a wildcard exclusion, i.e. a lock list.

Usage: tools/android-deps.py deps.txt            (prints the list)
       tools/android-deps.py deps.txt pom.xml    (rewrites the list between the BEGIN/END markers)
deps.txt lines:  group:artifact:version[:scope]    (scope: compile|test)
                 !group:artifact  or  !group:*      (never include: not served, or declared by hand)
                 =group:artifact:version            (force this version)
                 ~group                             (align: every member of the group at the group's
                                                     highest version, where that version exists, as
                                                     Gradle does from the constraints in .module files)
POMs are fetched with plain `mvn dependency:get` into ~/.m2.
"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET

M2 = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"

def vkey(v):
    out = []
    for p in re.split(r"[.\-]", v):
        if p.isdigit():
            out.append((2, int(p), ""))
        else:  # qualifiers sort below releases; alpha < beta < rc
            q = p.lower()
            rank = 0 if q.startswith("alpha") else 0.5 if q.startswith("beta") else 1 if q.startswith("rc") else 1.5
            out.append((1, rank, q))
    return out

def pom_path(g, a, v):
    return os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}.pom")

FAILED = set()
BANNED = set()

def fetch(coords):
    missing = [c for c in coords if not os.path.exists(pom_path(*c)) and c not in FAILED]
    for g, a, v in missing:
        r = subprocess.run(["mvn", "-q", "-B", "dependency:get", f"-Dartifact={g}:{a}:{v}:pom",
                            "-Dtransitive=false"], capture_output=True, text=True)
        if r.returncode != 0:
            FAILED.add((g, a, v))
            print(f"<!-- NOT SERVED: {g}:{a}:{v} -->", file=sys.stderr)

def text(el, tag):
    x = el.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None

def read_pom(g, a, v):
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        return None, []
    root = ET.parse(p).getroot()
    props = {"project.version": v, "pom.version": v, "version": v}
    pr = root.find(NS + "properties")
    if pr is not None:
        for e in pr:
            props[e.tag.replace(NS, "")] = (e.text or "").strip()
    sub = lambda s: re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s) if s else s
    packaging = text(root, "packaging") or "jar"
    deps = []
    ds = root.find(NS + "dependencies")
    for d in (ds if ds is not None else []):
        scope = text(d, "scope") or "compile"
        if scope not in ("compile", "runtime") or (text(d, "optional") == "true"):
            continue
        dv = sub(text(d, "version"))
        if f"{text(d,'groupId')}:{text(d,'artifactId')}" in BANNED or f"{text(d,'groupId')}:*" in BANNED:
            continue
        if not dv or "${" in dv:
            print(f"<!-- no version for {text(d,'groupId')}:{text(d,'artifactId')} in {g}:{a}:{v} -->", file=sys.stderr)
            continue
        m = re.match(r"^[\[(]([^,\])]*)", dv)  # range: take its lower bound
        if m:
            dv = m.group(1) or re.sub(r"[\[\]()]", "", dv.split(",")[-1])
        deps.append((sub(text(d, "groupId")), sub(text(d, "artifactId")), dv))
    return packaging, deps

def main():
    roots, banned, forced, aligned = [], set(), {}, set()
    for line in open(sys.argv[1]):
        line = line.split("#")[0].strip()
        if not line:
            continue
        if line.startswith("!"):
            banned.add(line[1:]); BANNED.add(line[1:]); continue
        if line.startswith("="):
            g, a, v = line[1:].split(":"); forced[(g, a)] = v; continue
        if line.startswith("~"):
            aligned.add(line[1:]); continue
        p = line.split(":")
        roots.append(((p[0], p[1]), p[2], p[3] if len(p) > 3 else "compile"))
    requests = {}
    for ga, v, s in roots:
        requests.setdefault(ga, set()).add(v)
    while True:  # fixpoint: Gradle-like, the highest requested version wins
        selected = {ga: forced.get(ga) or max(vs, key=vkey) for ga, vs in requests.items()}
        fetch([(g, a, v) for (g, a), v in selected.items()])
        reach, packaging, grew = {}, {}, False
        stack = [(ga, s) for ga, v, s in roots]
        while stack:
            ga, s = stack.pop()
            if ga in reach and (reach[ga] == "compile" or s == "test"):
                continue
            reach[ga] = s
            pk, deps = read_pom(ga[0], ga[1], selected[ga])
            packaging[ga] = pk
            for dg, da, dv in deps:
                key = (dg, da)
                if f"{dg}:{da}" in banned or f"{dg}:*" in banned:
                    continue
                if dv not in requests.setdefault(key, set()):
                    requests[key].add(dv); grew = True
                if key in selected:
                    stack.append((key, s))
        for group in aligned:
            members = [ga for ga in reach if ga[0] == group and ga not in forced]
            if not members:
                continue
            top = max((selected[m] for m in members), key=vkey)
            fetch([(g, a, top) for g, a in members if selected[(g, a)] != top])
            for g, a in members:
                if selected[(g, a)] != top and os.path.exists(pom_path(g, a, top)) and top not in requests[(g, a)]:
                    requests[(g, a)].add(top); grew = True
        if not grew:
            break
    out = []
    for ga in sorted(reach, key=lambda ga: (reach[ga] != "compile", ga)):
        g, a = ga
        pk = packaging.get(ga)
        if pk is None:
            print(f"<!-- missing POM: {g}:{a}:{selected[ga]} -->", file=sys.stderr); continue
        if pk == "pom":
            continue  # pass-through (e.g. a Kotlin multiplatform root); its deps are listed
        t = "" if pk in ("jar", "bundle") else f"<type>{pk}</type>"
        sc = "" if reach[ga] == "compile" else "<scope>test</scope>"
        out.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>"
                   f"<version>{selected[ga]}</version>{t}{sc}<exclusions><exclusion><groupId>*</groupId>"
                   f"<artifactId>*</artifactId></exclusion></exclusions></dependency>")
    if len(sys.argv) > 2:
        pom = open(sys.argv[2]).read()
        i = pom.index("\n", pom.index("<!-- BEGIN android-deps")) + 1
        j = pom.rindex("\n", 0, pom.index("<!-- END android-deps -->")) + 1
        open(sys.argv[2], "w").write(pom[:i] + "".join(l + "\n" for l in out) + pom[j:])
    else:
        print("\n".join(out))

main()
