#!/usr/bin/env python3
"""Points every import of a class, under whatever package, at one package: repoint.py Class target.package"""
import os, re, sys
cls, target = sys.argv[1], sys.argv[2]
pat = re.compile(r'^import (static )?([a-zA-Z0-9_.]+)\.' + re.escape(cls) + r'(?=[.;])', re.M)
for root in ('src/main/java', 'stubs'):
    for d, _, fs in os.walk(root):
        for f in fs:
            if not f.endswith('.java'):
                continue
            p = os.path.join(d, f)
            s = open(p, encoding='utf-8').read()
            n = pat.sub(lambda m: 'import ' + (m.group(1) or '') + target + '.' + cls, s)
            if n != s:
                open(p, 'w', encoding='utf-8').write(n)
                print(p)
