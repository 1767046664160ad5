#!/bin/bash
# Installs what the build and the start need on a fresh machine: aapt and the API 29 framework
# resources for linking, unzip for the AARs, gcc for libbdpty, and this machine's shell at
# /system/bin/sh as the stand-in for the device's shell.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || ! command -v gcc >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res unzip gcc
fi
if [ ! -e /system/bin/sh ]; then
  mkdir -p /system/bin
  ln -s /bin/sh /system/bin/sh
fi
