#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MEGABYTE (1024 * 1024)

static long filledMb = 0;

/* Takes 1 MB more and writes all of it, so that the process really holds it; it is never freed.
   Returns how many MB it holds so far. */
JNIEXPORT jstring JNICALL
Java_me_empirical_android_application_fillmemory_MainActivity_fill1mb(JNIEnv *env, jclass cls)
{
    char text[32];
    char *block = malloc(MEGABYTE);
    if (block != NULL)
    {
        memset(block, 1, MEGABYTE);
        filledMb++;
    }
    snprintf(text, sizeof text, "%ld", filledMb);
    return (*env)->NewStringUTF(env, text);
}
