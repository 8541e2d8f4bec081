#!/bin/bash
# Part of the build (see pom.xml). "main": unpacks the compile-scope AARs, puts their classes into target/classes
# and makes the app's R classes and resource apk with Debian's aapt from the app's res (first) and the AARs' res.
# "test": puts the classes of the test-scope AARs into target/test-classes.
set -euo pipefail
mode=$1 target=$2
classes=$target/classes
[ "$mode" = test ] && classes=$target/test-classes
mkdir -p "$classes"
res=() packages=()
for aar in "$target"/aars/"$mode"/*/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
[ "$mode" = main ] || exit 0
app=$3 framework=$4
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" -I "$framework" -S "$app/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"
