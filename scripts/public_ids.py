"""Writes public.xml and ids.xml that pin each resource named in the committed R.java files to its number,
for each resource that the project's and the AARs' res folders define (types anim and attr stay free)."""
import os, re, sys
import xml.etree.ElementTree as ET

main_res, aar_dir, out_dir, *r_files = sys.argv[1:]
ids = {}
for r in r_files:
    kind = None
    for line in open(r):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m: kind = m.group(1)
        m = re.match(r'\s*public static int (\w+) = (\d+);', line)
        if m and kind not in ('anim', 'attr', 'styleable'):
            ids[(kind, m.group(1))] = int(m.group(2))

ARRAYS = {'string-array': 'array', 'integer-array': 'array'}
defined = set()
res_dirs = [main_res] + [os.path.join(aar_dir, d, 'res') for d in sorted(os.listdir(aar_dir))]
for res in res_dirs:
    if not os.path.isdir(res): continue
    for sub in os.listdir(res):
        kind = sub.split('-')[0]
        for f in os.listdir(os.path.join(res, sub)):
            if kind != 'values':
                defined.add((kind, f.split('.')[0]))
                continue
            for e in ET.parse(os.path.join(res, sub, f)).getroot():
                name = e.get('name')
                if name is None or e.tag in ('declare-styleable', 'attr', 'public', 'eat-comment'): continue
                res_type = e.get('type') if e.tag == 'item' else ARRAYS.get(e.tag, e.tag)
                defined.add((res_type, name.replace('.', '_')))

with open(os.path.join(out_dir, 'public.xml'), 'w') as pub, open(os.path.join(out_dir, 'ids.xml'), 'w') as idx:
    pub.write('<resources>\n'); idx.write('<resources>\n')
    for (kind, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
        if kind == 'id':
            idx.write(f'  <item type="id" name="{name}"/>\n')
        elif (kind, name) not in defined:
            continue
        pub.write(f'  <public type="{kind}" name="{name}" id="0x{value:08x}"/>\n')
    pub.write('</resources>\n'); idx.write('</resources>\n')
