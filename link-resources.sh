#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1, puts their classes into $3 and links their res/ with
# the app's through Debian's aapt, writing R for the app and each library into $2.
set -euo pipefail
aars=$1 rdir=$2 classes=$3
cd "$(dirname "$0")"
mkdir -p "$rdir" "$classes"
res=() packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F target/res.apk
# androidx.core still reads ColorStateListItem_android_lStar: give it the index of lStar.
find "$rdir" -name R.java -exec sed -i -E \
    's/(public static final int ColorStateListItem_lStar *= *([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\2;/' {} +
