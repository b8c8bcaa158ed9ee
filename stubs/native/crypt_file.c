/*
 * Stand-in for the app's native library libcrypt_file.so (not available here), which decrypts the
 * songs that ship encrypted. It decodes nothing: AESDecrypt.decodeFileFdFromJNI writes no file and
 * returns -1, the failure the callers check for. Built for the machine it is built on (Arm or
 * x86) and loaded by System.loadLibrary("crypt_file") through java.library.path.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_mobi_quarador_music_standard_util_AESDecrypt_decodeFileFdFromJNI(JNIEnv *env, jobject thiz,
        jstring decrypted_file, jobject fd, jlong offset, jlong size)
{
    (void) env; (void) thiz; (void) decrypted_file; (void) fd; (void) offset; (void) size;
    return -1;
}
