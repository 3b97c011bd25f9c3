#!/usr/bin/env python3
# Compiles with Maven, adds each source that fails to build/excluded-sources.txt (with the compiler's
# first message as the reason), and repeats until the build compiles.
# Usage: python3 build/exclude-failing.py [--reset]   (--reset first brings back every file left out
# only because it did not compile)
import re, subprocess, sys
LIST = 'build/excluded-sources.txt'
ROOT = '/target/included-sources/'
if '--reset' in sys.argv:
    kept = [l for l in open(LIST) if '\tdoes not compile yet' not in l]
    open(LIST, 'w').writelines(kept)
while True:
    out = subprocess.run(['mvn', '-B', '-o', 'compile', '-Djavac.maxerrs=100000'], capture_output=True, text=True).stdout
    failing = {}
    for m in re.finditer(r'\[ERROR\] (?:file://)?\S*?' + ROOT + r'(\S+?\.(?:kt|java))[:\[][\d:,\]]*\s*(.*)', out):
        failing.setdefault(m.group(1), m.group(2).strip())
    excluded = {l.split('\t')[0] for l in open(LIST) if l.strip() and not l.startswith('#')}
    failing = {f: r for f, r in failing.items() if f not in excluded}
    if not failing:
        print('BUILD SUCCESS' if 'BUILD SUCCESS' in out else out[-3000:])
        sys.exit(0 if 'BUILD SUCCESS' in out else 1)
    print(f'{len(failing)} failing files left out')
    with open(LIST, 'a') as f:
        for path, reason in sorted(failing.items()):
            f.write(f'{path}\tdoes not compile yet: {reason}\n')
