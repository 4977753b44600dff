#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that src/main/res defines to its id in the given R.java.
With --ids, first writes res/values/ids.xml with every R.id that the Java code uses."""
import os, re, sys
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(root, 'src/main/res')
rjava = os.path.join(root, 'src/main/java/com/cylazo/mobireader/pro/R.java')
pins, kind = {}, None
for line in open(rjava):
    m = re.search(r'static final class (\w+)', line)
    if m: kind = m.group(1); continue
    m = re.search(r'int (\w+)=(0x[0-9a-f]+);', line)
    if m and kind: pins.setdefault(kind, {})[m.group(1)] = m.group(2)
if '--ids' in sys.argv:
    used = set()
    for d, _, fs in os.walk(os.path.join(root, 'src/main/java')):
        for f in fs:
            if f.endswith('.java'):
                used |= set(re.findall(r'(?<![\w.])R\.id\.(\w+)', open(os.path.join(d, f), encoding='utf-8', errors='replace').read()))
    used &= set(pins['id'])
    with open(os.path.join(res, 'values/ids.xml'), 'w') as o:
        o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for n in sorted(used): o.write('    <item type="id" name="%s"/>\n' % n)
        o.write('</resources>\n')
defined = set()
for d in os.listdir(res):
    t = d.split('-')[0]
    for f in os.listdir(os.path.join(res, d)):
        p = os.path.join(res, d, f)
        if t != 'values':
            defined.add((t, f.split('.')[0]))
        if f == 'public.xml' or not f.endswith('.xml'): continue
        text = open(p, encoding='utf-8').read()
        if t != 'values': continue
        for tag, attrs in re.findall(r'<([\w-]+)\s([^>]*?)/?>', text):
            m = re.search(r'name="([\w.]+)"', attrs)
            if not m: continue
            tt = re.search(r'type="(\w+)"', attrs)
            typ = tt.group(1) if tag == 'item' and tt else {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}.get(tag, tag)
            if typ in ('item', 'public', 'eat-comment', None): continue
            defined.add((typ, m.group(1)))
out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for typ, name in sorted(defined):
    rid = pins.get(typ, {}).get(name.replace('.', '_'))
    if rid: out.append('    <public type="%s" name="%s" id="%s"/>' % (typ, name, rid))
out.append('</resources>')
open(os.path.join(res, 'values/public.xml'), 'w').write('\n'.join(out) + '\n')
print('pinned', len(out) - 3, 'resources')
