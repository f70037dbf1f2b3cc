#!/usr/bin/env python3
"""Staging of the first commit's files (README, 'Layout'): moves every file of src/pending/java that is not a piece
of a split class (A.2.java) back to src/main/java, compiles, moves each file that fails back to src/pending/java
(git mv), and repeats until the build compiles; then rewrites the README's list of pending files with the reasons.
Run from the project root: python3 tools/stage.py"""
import collections, glob, os, re, shutil, subprocess, sys

MAIN, PENDING = 'src/main/java', 'src/pending/java'
PIECE = re.compile(r'\.\d+\.(java|kt)$')


def git_mv(src, dst):
    os.makedirs(os.path.dirname(dst), exist_ok=True)
    subprocess.run(['git', 'mv', src, dst], check=True)


def first_reasons(log, base, reasons):
    lines = log.splitlines()
    for i, line in enumerate(lines):
        m = re.search(re.escape(base) + r'/' + MAIN + r'/([^\s:\[]+\.(?:kt|java))', line)
        if not m or not line.startswith('[ERROR]'):
            continue
        syms = reasons.setdefault(m.group(1), [])
        k = re.search(r"Unresolved reference '([^']+)'", line)
        sym = k.group(1) if k else None
        if not sym and 'cannot find symbol' in line and i + 1 < len(lines):
            k = re.search(r'symbol:\s+(?:class|variable|method|static)\s+(\w+)', lines[i + 1])
            sym = k.group(1) if k else None
        if not sym:
            k = re.search(r'package ([\w.]+) does not exist', line)
            sym = k.group(1) if k else None
        if sym and sym != 'R' and sym not in syms and not re.fullmatch(r'[a-z_]+', sym):
            syms.append(sym)


def main():
    base = os.getcwd()
    for f in sorted(glob.glob(PENDING + '/**/*.*', recursive=True)):
        if not PIECE.search(f):
            git_mv(f, os.path.join(MAIN, os.path.relpath(f, PENDING)))
    reasons = {}
    for _ in range(60):
        shutil.rmtree('target/classes/com/vallenex', ignore_errors=True)  # no stale class lets a file pass
        log = subprocess.run('mvn -B -o -q compile 2>&1', shell=True, capture_output=True, text=True).stdout
        bad = set()
        for line in log.splitlines():
            m = re.search(re.escape(base) + r'/' + MAIN + r'/([^\s:\[]+\.(?:kt|java))', line)
            if m and line.startswith('[ERROR]'):
                bad.add(m.group(1))
        if not bad:
            if '[ERROR]' in log:
                print(log[-4000:])
                sys.exit(1)
            break
        known = set(reasons)
        fresh = {}
        first_reasons(log, base, fresh)
        for f, syms in fresh.items():
            if f not in known:
                reasons[f] = syms
        for f in sorted(bad):
            if os.path.exists(os.path.join(MAIN, f)):
                git_mv(os.path.join(MAIN, f), os.path.join(PENDING, f))
        print('moved', len(bad), 'to pending', flush=True)
    rows = []
    for f in sorted(glob.glob(PENDING + '/**/*.*', recursive=True)):
        rel = os.path.relpath(f, PENDING)
        syms = reasons.get(rel, [])
        if PIECE.search(rel):
            why = 'a piece of a split class, merged by its issue'
        elif syms:
            why = 'needs ' + ', '.join(syms[:5]) + (' and more' if len(syms) > 5 else '')
        else:
            why = 'needs classes that wait in src/pending'
        rows.append('- `%s`: %s' % (rel, why))
    readme = open('README.md').read()
    head = readme.split('## Pending files and why')[0]
    open('README.md', 'w').write(head + '## Pending files and why\n\n' + ('\n'.join(rows) + '\n' if rows else 'None.\n'))
    print(len(rows), 'files pending')


if __name__ == '__main__':
    main()
