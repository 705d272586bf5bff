# Builds the stand-in native library (auth_bridge.c) into target/native for java.library.path.
set -e
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/native/auth_bridge.c -o target/native/librealesrgan-ncnn.so
