#!/usr/bin/env python3
"""Writes target/fixpoint/excluded.txt (from tools/fixpoint.sh) into the pom's compiler excludes."""
import re
names = [l.strip() for l in open('target/fixpoint/excluded.txt') if l.strip()]
pom = open('pom.xml').read()
body = ''.join('\t\t\t\t\t\t<exclude>%s</exclude>\n' % n for n in names)
pom = re.sub(r'(<excludes>\n)(.*?)(\t*</excludes>)', lambda m: m.group(1) + body + m.group(3), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(len(names), 'excluded')
