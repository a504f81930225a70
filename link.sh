#!/bin/bash
# Run by Maven after copy-dependencies has put the AARs into target/aar: unpacks their classes
# beside the app's, merges the assets and links all resources with Debian's aapt (API 29) into
# target/res.apk, with the libraries' R classes in target/gen.
set -e
cd "$(dirname "$0")/target"
rm -rf gen assets && mkdir -p classes gen assets
cap=../node_modules/@capacitor/android/capacitor/src/main
res="-S ../src/main/res -S $cap/res" packages=com.getcapacitor.android
for aar in aar/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
	[ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
	if [ -d "$dir/res" ]; then
		# aapt reads no <id name="x"/> shorthand
		find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
		res="$res -S $dir/res"
	fi
	packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
cp -r ../src/main/assets/. $cap/assets/. assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk $res -A assets -J gen \
	--extra-packages "$packages" -F res.apk
# the handwritten R in src/main/java is the app's
rm gen/ru/cyronex/app/R.java
