#!/usr/bin/env bash
# Android build steps that Maven lacks, run in generate-sources: unpacks the AARs that the
# dependency plugin listed, makes R and the resource apk (target/resources.ap_) with Debian's aapt,
# and writes each AAR package's R from its R.txt with the app's values.
set -euo pipefail
cd "$(dirname "$0")"
T=target
AAR=$T/aar
rm -rf "$AAR" "$T/generated-sources/r"
mkdir -p "$AAR/r" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res=()
unpack() { # $1: the AAR, $2: where its classes go
    local dir
    dir=$AAR/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    [ "$2" = "$T/classes" ] || return 0
    if [ -d "$dir/res" ]; then
        # aapt1 rejects <id/> in values, formats on android: attrs, and @id/ before its @+id/.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -f "$dir/R.txt" ]; then
        cat "$dir/R.txt" >> "$AAR/r/$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
}

main=$(tr ':' '\n' < "$T/aars-main.txt")
for aar in $main; do unpack "$aar" "$T/classes"; done
for aar in $(tr ':' '\n' < "$T/aars-test.txt"); do
    grep -qxF "$aar" <<< "$main" || unpack "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --output-text-symbols "$T" -F "$T/resources.ap_"

for symbols in "$AAR"/r/*; do
    pkg=$(basename "$symbols")
    mkdir -p "$T/generated-sources/r/${pkg//.//}"
    awk -v pkg="$pkg" '
        FNR == NR { value = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value); values[$2 " " $3] = value; kinds[$2 " " $3] = $1; next }
        (($2 " " $3) in values) && !seen[$2 " " $3]++ {
            key = $2 " " $3
            fields[$2] = fields[$2] "        public static " kinds[key] " " $3 " = " (kinds[key] == "int[]" ? "new int[]" : "") values[key] ";\n"
        }
        END {
            printf "package %s;\n\npublic final class R {\n", pkg
            for (type in fields) printf "    public static final class %s {\n%s    }\n", type, fields[type]
            print "}"
        }' "$T/R.txt" "$symbols" > "$T/generated-sources/r/${pkg//.//}/R.java"
done
