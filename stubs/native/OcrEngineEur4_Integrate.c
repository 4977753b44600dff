/*
 * Stand-in for the native library libOcrEngineEur4_Integrate (the western OCR engine behind
 * engine/eur/OcrEngineEur4_Integrate.java). Recognition is handed on to Tesseract through its C API.
 * The pattern, keyword and dictionary buffers the Java side maps from the assets are accepted but
 * not read; Tesseract's own traineddata files are used instead.
 *
 * Business cards: each recognized text line becomes one or more card fields, typed from the text
 * (e-mail, web address, phone numbers by their label, address, company, department, job title,
 * first and last name; anything else is ETypeOther).
 * Documents: one layout (the page) holding Tesseract's blocks, the lines of the text blocks and
 * their characters, a space standing for each gap between two words.
 * Return codes are the IOcrEngine ones: 0, 100, 201, 202, 211, 232, 341, 345.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <tesseract/capi.h>
#include <ctype.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define ERR_NONE 0
#define ERR_FAILURE 100
#define ERR_PARAM_NULL 201
#define ERR_PARAM_INVALID 202
#define ERR_PARAM_UNSUPPORTED_LANG 211
#define ERR_PARAM_INVALID_IMAGE 232
#define ERR_RECOG_NO_TEXT 341
#define ERR_RECOG_CANCELED 345

/* Bizcard.EType* codes */
#define T_FIRST_NAME 1
#define T_LAST_NAME 2
#define T_COMPANY 3
#define T_DEPARTMENT 4
#define T_JOBTITLE 5
#define T_MOBILE 6
#define T_HOME 7
#define T_OFFICE 9
#define T_OFFICE_FAX 10
#define T_PAGER 11
#define T_EMAIL_OFFICE 14
#define T_ADDRESS_OFFICE 18
#define T_URL 20
#define T_OTHER 40

/* Tesseract's OpenMP parallel regions; kept to the recognizing thread alone (see recognize_page). */
extern void omp_set_max_active_levels(int) __attribute__((weak));

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static TessBaseAPI *g_api;
static char g_langs[64];

/* ------------------------------------------------------------------ engine set-up */

static const char *lid_to_tess(int lid)
{
    switch (lid) {
    case 15: return "eng";
    case 19: return "fra";
    case 20: return "deu";
    case 28: return "ita";
    case 49: return "rus";
    case 54: return "spa";
    }
    return NULL;
}

static int has_traineddata(const char *dir, const char *lang)
{
    char path[600];
    snprintf(path, sizeof path, "%s/%s.traineddata", dir, lang);
    return access(path, R_OK) == 0;
}

/* TESSDATA_PREFIX (the folder itself or its tessdata child), then the usual install folders. */
static int find_tessdata(char *out, size_t size)
{
    const char *fixed[] = { "/usr/share/tesseract-ocr/5/tessdata", "/usr/share/tesseract-ocr/4.00/tessdata",
                            "/usr/share/tessdata", "/usr/local/share/tessdata", NULL };
    const char *env = getenv("TESSDATA_PREFIX");
    if (env && *env) {
        snprintf(out, size, "%s", env);
        if (has_traineddata(out, "eng") || has_traineddata(out, "osd")) return 1;
        snprintf(out, size, "%s/tessdata", env);
        if (has_traineddata(out, "eng") || has_traineddata(out, "osd")) return 1;
    }
    for (int i = 0; fixed[i]; i++) {
        if (access(fixed[i], R_OK) == 0) {
            snprintf(out, size, "%s", fixed[i]);
            return 1;
        }
    }
    return 0;
}

static int buffers_valid(JNIEnv *env, jobjectArray arr)
{
    if (arr == NULL) return 1;
    jsize n = (*env)->GetArrayLength(env, arr);
    for (jsize i = 0; i < n; i++) {
        jobject b = (*env)->GetObjectArrayElement(env, arr, i);
        int bad = b != NULL && (*env)->GetDirectBufferCapacity(env, b) < 0;
        if (b) (*env)->DeleteLocalRef(env, b);
        if (bad) return 0;
    }
    return 1;
}

static void end_api(void)
{
    if (g_api) {
        TessBaseAPIEnd(g_api);
        TessBaseAPIDelete(g_api);
        g_api = NULL;
    }
    g_langs[0] = 0;
}

JNIEXPORT jint JNICALL Java_com_cylazo_mobireader_engine_eur_OcrEngineEur4_1Integrate_nativeInitialize(
    JNIEnv *env, jobject thiz, jintArray lang, jobject patterns, jobjectArray cjk, jobjectArray dicts,
    jobjectArray keywords)
{
    (void) thiz;
    if (lang == NULL) return ERR_PARAM_NULL;
    /* The data buffers come from MMFManager: each one present must be a direct (mapped) buffer. */
    if ((patterns && (*env)->GetDirectBufferCapacity(env, patterns) < 0) || !buffers_valid(env, cjk)
        || !buffers_valid(env, dicts) || !buffers_valid(env, keywords))
        return ERR_PARAM_INVALID;

    char dir[512];
    if (!find_tessdata(dir, sizeof dir)) return ERR_FAILURE;

    char langs[64] = "";
    jsize n = (*env)->GetArrayLength(env, lang);
    jint *ids = (*env)->GetIntArrayElements(env, lang, NULL);
    for (jsize i = 0; i < n; i++) {
        const char *t = lid_to_tess(ids[i]);
        if (t == NULL || strstr(langs, t) || !has_traineddata(dir, t)) continue;
        if (langs[0]) strcat(langs, "+");
        strcat(langs, t);
    }
    (*env)->ReleaseIntArrayElements(env, lang, ids, JNI_ABORT);
    if (!langs[0]) return ERR_PARAM_UNSUPPORTED_LANG;

    int res = ERR_NONE;
    pthread_mutex_lock(&g_lock);
    if (!g_api || strcmp(g_langs, langs) != 0) {
        end_api();
        g_api = TessBaseAPICreate();
        if (TessBaseAPIInit2(g_api, dir, langs, OEM_LSTM_ONLY) != 0) {
            TessBaseAPIDelete(g_api);
            g_api = NULL;
            res = ERR_FAILURE;
        } else {
            TessBaseAPISetVariable(g_api, "debug_file", "/dev/null");
            strcpy(g_langs, langs);
        }
    }
    pthread_mutex_unlock(&g_lock);
    return res;
}

JNIEXPORT jint JNICALL Java_com_cylazo_mobireader_engine_eur_OcrEngineEur4_1Integrate_nativeFinalize(
    JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    pthread_mutex_lock(&g_lock);
    end_api();
    pthread_mutex_unlock(&g_lock);
    return ERR_NONE;
}

/* ------------------------------------------------------------------ a run: callbacks into Java */

typedef struct {
    JNIEnv *env;
    jobject engine;
    pthread_t thread;
    jmethodID progress, cancel;
    int cancelled, failed;
} Run;

static int java_failed(Run *r)
{
    if ((*r->env)->ExceptionCheck(r->env)) {
        (*r->env)->ExceptionDescribe(r->env);
        (*r->env)->ExceptionClear(r->env);
        r->failed = 1;
    }
    return r->failed;
}

/* Calls a void method of the engine unless an earlier call failed; returns whether it failed. */
static int call_engine(Run *r, jmethodID method, ...)
{
    if (!r->failed) {
        va_list args;
        va_start(args, method);
        (*r->env)->CallVoidMethodV(r->env, r->engine, method, args);
        va_end(args);
    }
    return java_failed(r);
}

static int check_cancel(Run *r)
{
    if (!r->cancelled && !r->failed && pthread_equal(r->thread, pthread_self())) {
        r->cancelled = (*r->env)->CallIntMethod(r->env, r->engine, r->cancel) != 0;
        java_failed(r);
    }
    return r->cancelled || r->failed;
}

static void report_progress(Run *r, int percent)
{
    if (pthread_equal(r->thread, pthread_self())) call_engine(r, r->progress, percent);
}

static bool on_cancel(void *data, int words)
{
    (void) words;
    return check_cancel((Run *) data);
}

static bool on_progress(ETEXT_DESC *monitor, int l, int r, int t, int b)
{
    (void) l; (void) r; (void) t; (void) b;
    Run *run = (Run *) TessMonitorGetCancelThis(monitor);
    report_progress(run, TessMonitorGetProgress(monitor) * 90 / 100);     /* 90..100: handing on */
    return true;
}

/* Checks the image, starts the run and recognizes the page; on 0 the caller holds g_lock. */
static int recognize_page(Run *r, jbyteArray image, jint w, jint h, TessPageSegMode psm)
{
    JNIEnv *env = r->env;
    jclass cls = (*env)->GetObjectClass(env, r->engine);
    r->progress = (*env)->GetMethodID(env, cls, "Progress", "(I)V");
    r->cancel = (*env)->GetMethodID(env, cls, "Cancel", "()I");
    r->thread = pthread_self();
    if (!r->progress || !r->cancel) {
        (*env)->ExceptionClear(env);
        return ERR_FAILURE;
    }
    if (image == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, image) < (jlong) w * h)
        return ERR_PARAM_INVALID_IMAGE;
    if (check_cancel(r)) return r->failed ? ERR_FAILURE : ERR_RECOG_CANCELED;

    unsigned char *pixels = malloc((size_t) w * h);
    if (!pixels) return ERR_FAILURE;
    (*env)->GetByteArrayRegion(env, image, 0, w * h, (jbyte *) pixels);

    pthread_mutex_lock(&g_lock);
    if (!g_api) {
        pthread_mutex_unlock(&g_lock);
        free(pixels);
        return ERR_FAILURE;
    }
    TessBaseAPISetPageSegMode(g_api, psm);
    TessBaseAPISetImage(g_api, pixels, w, h, 1, w);
    free(pixels);

    /* Tesseract's many small OpenMP regions make a page ten to fifty times slower on a shared host. */
    if (omp_set_max_active_levels) omp_set_max_active_levels(0);
    ETEXT_DESC *monitor = TessMonitorCreate();
    TessMonitorSetCancelThis(monitor, r);
    TessMonitorSetCancelFunc(monitor, on_cancel);
    TessMonitorSetProgressFunc(monitor, on_progress);
    int rc = TessBaseAPIRecognize(g_api, monitor);
    TessMonitorDelete(monitor);

    if (!r->failed && !r->cancelled) check_cancel(r);
    if (rc != 0 || r->failed || r->cancelled) {
        TessBaseAPIClear(g_api);
        pthread_mutex_unlock(&g_lock);
        return r->cancelled && !r->failed ? ERR_RECOG_CANCELED : ERR_FAILURE;
    }
    report_progress(r, 90);
    return ERR_NONE;
}

static int finish_run(Run *r, int found)
{
    TessBaseAPIClear(g_api);
    pthread_mutex_unlock(&g_lock);
    if (r->failed) return ERR_FAILURE;
    if (r->cancelled) return ERR_RECOG_CANCELED;
    report_progress(r, 100);
    return found ? ERR_NONE : ERR_RECOG_NO_TEXT;
}

/* UTF-8 to a Java char sequence (UTF-16); returns the number of units written. */
static int utf8_to_utf16(const char *s, jchar *out)
{
    const unsigned char *p = (const unsigned char *) s;
    int n = 0;
    while (*p) {
        unsigned cp;
        int extra;
        if (*p < 0x80) { cp = *p; extra = 0; }
        else if ((*p & 0xE0) == 0xC0) { cp = *p & 0x1F; extra = 1; }
        else if ((*p & 0xF0) == 0xE0) { cp = *p & 0x0F; extra = 2; }
        else if ((*p & 0xF8) == 0xF0) { cp = *p & 0x07; extra = 3; }
        else { p++; continue; }
        p++;
        for (; extra > 0 && (*p & 0xC0) == 0x80; extra--, p++) cp = (cp << 6) | (*p & 0x3F);
        if (extra > 0) continue;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            out[n++] = (jchar) (0xD800 + (cp >> 10));
            out[n++] = (jchar) (0xDC00 + (cp & 0x3FF));
        } else {
            out[n++] = (jchar) cp;
        }
    }
    return n;
}

static jstring new_jstring(JNIEnv *env, const char *s)
{
    jchar *buf = malloc((strlen(s) + 1) * sizeof(jchar));
    int n = utf8_to_utf16(s, buf);
    jstring str = (*env)->NewString(env, buf, n);
    free(buf);
    return str;
}

/* ------------------------------------------------------------------ document */

static int is_image_block(TessPolyBlockType t)
{
    return t == PT_FLOWING_IMAGE || t == PT_HEADING_IMAGE || t == PT_PULLOUT_IMAGE;
}

JNIEXPORT jint JNICALL Java_com_cylazo_mobireader_engine_eur_OcrEngineEur4_1Integrate_nativeRecognizeDocument(
    JNIEnv *env, jobject thiz, jbyteArray image, jobject engine, jint w, jint h)
{
    Run run = { .env = env, .engine = engine ? engine : thiz };
    Run *r = &run;
    int rc = recognize_page(r, image, w, h, PSM_AUTO);
    if (rc != ERR_NONE) return rc;

    jclass cls = (*env)->GetObjectClass(env, r->engine);
    jmethodID addLayout = (*env)->GetMethodID(env, cls, "addDocumentLayout", "(IIII)V");
    jmethodID addBlock = (*env)->GetMethodID(env, cls, "addDocumentBlock", "(IIIIII)V");
    jmethodID addLine = (*env)->GetMethodID(env, cls, "addDocumentTextLine", "(IIIIII)V");
    jmethodID addChar = (*env)->GetMethodID(env, cls, "addDocumentCharacter", "(CIIIIIII)V");
    if (!addLayout || !addBlock || !addLine || !addChar) {
        (*env)->ExceptionClear(env);
        r->failed = 1;
        return finish_run(r, 0);
    }

    int chars = 0, blocks = 0, block = -1, line = -1, prevRight = 0;
    int ll = 0, lt = 0, lr = 0, lb = 0;
    TessResultIterator *ri = TessBaseAPIGetIterator(g_api);
    call_engine(r, addLayout, 0, 0, w, h);
    if (ri && !r->failed) {
        TessPageIterator *pi = TessResultIteratorGetPageIterator(ri);
        TessPageIteratorBegin(pi);
        int imageBlock = 0;
        do {
            int l, t, rt, b;
            if (TessPageIteratorIsAtBeginningOf(pi, RIL_BLOCK)) {
                /* block type 1 = image (its text is not reported), 0 = text */
                imageBlock = is_image_block(TessPageIteratorBlockType(pi));
                if (TessPageIteratorBoundingBox(pi, RIL_BLOCK, &l, &t, &rt, &b)) {
                    call_engine(r, addBlock, 0, imageBlock, l, t, rt, b);
                    block = blocks++;
                    line = -1;
                }
            }
            if (imageBlock) continue;
            if (TessPageIteratorIsAtBeginningOf(pi, RIL_TEXTLINE)
                && TessPageIteratorBoundingBox(pi, RIL_TEXTLINE, &ll, &lt, &lr, &lb)) {
                if (check_cancel(r)) break;
                call_engine(r, addLine, 0, block, ll, lt, lr, lb);
                line++;
                prevRight = -1;
            }
            if (line < 0 || !TessPageIteratorBoundingBox(pi, RIL_SYMBOL, &l, &t, &rt, &b)) continue;
            if (TessPageIteratorIsAtBeginningOf(pi, RIL_WORD) && prevRight >= 0) {
                /* the gap between two words becomes a space spanning it */
                call_engine(r, addChar, (jint) ' ', 0, block, line, prevRight, lt, l > prevRight ? l : prevRight, lb);
            }
            char *text = TessResultIteratorGetUTF8Text(ri, RIL_SYMBOL);
            if (text) {
                jchar units[64];
                int n = strlen(text) < 60 ? utf8_to_utf16(text, units) : 0;
                for (int i = 0; i < n; i++) {
                    call_engine(r, addChar, (jint) units[i], 0, block, line, l, t, rt, b);
                    chars++;
                }
                TessDeleteText(text);
            }
            prevRight = rt;
        } while (!java_failed(r) && TessPageIteratorNext(pi, RIL_SYMBOL));
        TessResultIteratorDelete(ri);
    }
    return finish_run(r, chars > 0);
}

/* ------------------------------------------------------------------ business card: text tests */

/* Lower-cases ASCII, Latin-1 and Cyrillic capitals in place (UTF-8, same length). */
static void lower_utf8(char *s)
{
    unsigned char *p = (unsigned char *) s;
    for (; *p; p++) {
        if (*p < 0x80) {
            *p = (unsigned char) tolower(*p);
        } else if (*p == 0xC3 && p[1] >= 0x80 && p[1] <= 0x9E && p[1] != 0x97) {
            p[1] += 0x20;
            p++;
        } else if (*p == 0xD0 && p[1] >= 0x90 && p[1] <= 0x9F) {
            p[1] += 0x20;
            p++;
        } else if (*p == 0xD0 && p[1] >= 0xA0 && p[1] <= 0xAF) {
            p[0] = 0xD1;
            p[1] -= 0x20;
            p++;
        } else if (*p == 0xD0 && p[1] >= 0x80 && p[1] <= 0x8F) {
            p[0] = 0xD1;
            p[1] += 0x10;
            p++;
        }
    }
}

static int word_byte(unsigned char c)
{
    return isalnum(c) || c >= 0x80;
}

/*
 * Whether lower-cased text holds one of the keywords at the start of a word; a keyword ending
 * in '$' must also end a word. With anywhere set, the keyword may also sit inside a word.
 */
static int has_keyword(const char *low, const char *const *kws, int anywhere)
{
    for (; *kws; kws++) {
        size_t n = strlen(*kws);
        int whole = (*kws)[n - 1] == '$';
        if (whole) n--;
        for (const char *p = low; (p = memmem(p, strlen(p), *kws, n)) != NULL; p++) {
            if (!anywhere && p > low && word_byte((unsigned char) p[-1])) continue;
            if (whole && word_byte((unsigned char) p[n])) continue;
            return 1;
        }
    }
    return 0;
}

static const char *const KW_FAX[] = { "fax", "telefax", "télécopie", "telecopie", "f$", "факс", NULL };
static const char *const KW_MOBILE[] = { "mob", "cell", "handy", "portable", "port$", "gsm", "móvil", "movil",
    "celular", "cel$", "m$", "c$", "моб", "сот", NULL };
static const char *const KW_HOME[] = { "home", "privat", "casa", "domicile", "h$", NULL };
static const char *const KW_PAGER[] = { "pager", "beeper", NULL };
static const char *const KW_PHONE[] = { "tel", "tél", "phone", "ph$", "t$", "p$", "o$", "d$", "w$", "office",
    "direct", "work", "durchwahl", "zentrale", "switchboard", "tfno", "tlf", "fon$", "тел", NULL };
static const char *const KW_MAILWEB[] = { "e-mail", "email", "mail", "e$", "web", "website", "internet", "url$",
    "site", "homepage", "i$", "courriel", "correo", "почта", "сайт", NULL };
static const char *const KW_STREET[] = { "street", "st.", "road", "rd.", "avenue", "ave$", "ave.", "blvd",
    "boulevard", "lane", "drive", "parkway", "highway", "square", "suite$", "floor", "building", "p.o.",
    "po box", "rue$", "bd$", "bd.", "place$", "cedex", "via$", "viale", "piazza", "corso$", "calle$", "avenida",
    "plaza$", "paseo$", "carrer", "postfach", "ул.", "улица", "пр.", "проспект", "пер.", "д.", NULL };
static const char *const KW_STREET_IN[] = { "straße", "strasse", "str.", "gasse", "allee", "platz", NULL };
static const char *const KW_LEGAL[] = { "inc$", "inc.", "ltd$", "ltd.", "llc", "llp$", "plc$", "gmbh", "ag$",
    "kg$", "corp$", "corp.", "corporation", "co.", "company", "s.a.", "sa$", "sarl", "sas$", "s.p.a", "spa$",
    "s.r.l", "srl$", "s.l.", "b.v.", "n.v.", "group", "holding", "ооо", "оао", "зао", "пао", NULL };
static const char *const KW_COMPANY[] = { "technolog", "solution", "systems", "software", "consulting",
    "industr", "international", "enterprise", "partners", "associates", "bank", "labs", "laborator", "studio",
    "agency", "services", "networks", "electronics", "pharma", "logistics", "trading", "verlag", "werke",
    "société", "societe", "compagnie", "entreprise", "gruppo", "società", "empresa", "compañía", "компания",
    "группа", "universit", "institut", "hospital", "clinic", NULL };
static const char *const KW_DEPARTMENT[] = { "department", "dept", "division", "abteilung", "département",
    "departement", "dipartimento", "departamento", "отдел", NULL };
static const char *const KW_TITLE[] = { "manager", "director", "directeur", "directrice", "direktor",
    "direttore", "engineer", "ingénieur", "ingenieur", "ingegnere", "ingeniero", "president", "président",
    "presidente", "vice", "ceo$", "cto$", "cfo$", "coo$", "cio$", "vp$", "chief", "officer", "head of", "lead$",
    "senior", "junior", "consultant", "berater", "consulente", "consultor", "developer", "entwickler",
    "développeur", "sviluppatore", "desarrollador", "designer", "architect", "architekt", "architetto",
    "arquitecto", "analyst", "analista", "specialist", "spécialiste", "specialista", "especialista",
    "assistant", "assistent", "asistente", "secretary", "sekretär", "secrétaire", "segretari", "secretari",
    "coordinat", "koordinator", "executive", "representative", "advisor", "adviser", "partner$", "founder",
    "gründer", "fondateur", "fondatore", "fundador", "owner", "inhaber", "geschäftsführer", "leiter",
    "responsable", "responsabile", "gérant", "gerente", "chef$", "jefe", "professor", "professeur",
    "professore", "profesor", "attorney", "lawyer", "avocat", "rechtsanwalt", "avvocato", "abogado",
    "accountant", "comptable", "contador", "директор", "менеджер", "инженер", "руководитель", "начальник",
    "специалист", "консультант", "заместитель", "бухгалтер", "президент", NULL };
static const char *const KW_HONORIFIC[] = { "dr$", "prof$", "mr$", "mrs$", "ms$", "mme$", "mlle$", "herr$",
    "frau$", "sig$", "sig.ra$", "dott$", "sr$", "sra$", "д-р$", NULL };
static const char *const TLDS[] = { "com", "net", "org", "info", "biz", "de", "fr", "it", "es", "ru", "uk",
    "eu", "io", "co", "ch", "at", "be", "nl", "us", "ca", "edu", "gov", "pt", "pl", "se", "dk", "no", "fi",
    "ie", "lu", "au", "jp", "рф", NULL };

static unsigned next_cp(const unsigned char **pp)
{
    const unsigned char *p = *pp;
    unsigned cp = *p++;
    if (cp >= 0xC0 && cp < 0xE0 && (*p & 0xC0) == 0x80) cp = ((cp & 0x1F) << 6) | (*p++ & 0x3F);
    else if (cp >= 0xE0 && (*p & 0xC0) == 0x80 && (p[1] & 0xC0) == 0x80) {
        cp = ((cp & 0x0F) << 12) | ((p[0] & 0x3F) << 6) | (p[1] & 0x3F);
        p += 2;
    }
    *pp = p;
    return cp;
}

static int cp_letter(unsigned c)
{
    return (c < 0x80 && isalpha((int) c)) || (c >= 0xC0 && c <= 0x24F && c != 0xD7 && c != 0xF7)
        || (c >= 0x400 && c <= 0x4FF);
}

static int cp_upper(unsigned c)
{
    return (c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7)
        || (c >= 0x100 && c <= 0x17F && !(c & 1)) || (c >= 0x400 && c <= 0x42F);
}

static int count_digits(const char *s)
{
    int n = 0;
    for (; *s; s++) n += isdigit((unsigned char) *s) != 0;
    return n;
}

static int count_alnum(const char *s)
{
    int n = 0;
    for (const unsigned char *p = (const unsigned char *) s; *p;) {
        unsigned c = next_cp(&p);
        n += (c < 0x80 && isalnum((int) c)) || cp_letter(c);
    }
    return n;
}

/* Digits and the signs of a phone number only, with at least one digit. */
static int is_number_token(const char *s)
{
    if (!strpbrk(s, "0123456789")) return 0;
    for (; *s; s++)
        if (!isdigit((unsigned char) *s) && !strchr("+()-./:,[]", *s)) return 0;
    return 1;
}

static int is_email(const char *s)
{
    const char *at = strchr(s, '@');
    return at && at > s && strchr(at, '.') && strchr(at, '.')[1];
}

/* www./http prefixes, or a host name ending in a common top-level domain (optionally a path). */
static int is_url(const char *s)
{
    char low[256];
    snprintf(low, sizeof low, "%s", s);
    lower_utf8(low);
    if (strchr(low, '@')) return 0;
    if (!strncmp(low, "www.", 4) || !strncmp(low, "http://", 7) || !strncmp(low, "https://", 8)) return 1;
    char *slash = strchr(low, '/');
    if (slash) *slash = 0;
    size_t n = strlen(low);
    while (n && strchr(".,;:)", low[n - 1])) low[--n] = 0;
    char *dot = strrchr(low, '.');
    if (!dot || dot - low < 2) return 0;
    for (int i = 0; TLDS[i]; i++)
        if (!strcmp(dot + 1, TLDS[i])) return 1;
    return 0;
}

/* Label words: lower-cased, trailing ':' '.' removed, compared against a keyword list. */
static int is_label(const char *s, const char *const *kws)
{
    char low[64];
    snprintf(low, sizeof low, "%s", s);
    lower_utf8(low);
    size_t n = strlen(low);
    while (n && strchr(":.;,/|", low[n - 1])) low[--n] = 0;
    return n > 0 && has_keyword(low, kws, 0);
}

static void trim_punct(char *s)
{
    size_t n = strlen(s), i = 0;
    while (n && strchr(",;:()<>[]|\"'", s[n - 1])) s[--n] = 0;
    while (s[i] && strchr(",;:()<>[]|\"'", s[i])) i++;
    memmove(s, s + i, strlen(s + i) + 1);
}

/* The first label of a host name, letters and digits only: "www.acme-widgets.com" -> "acmewidgets". */
static void host_core(const char *token, char *out, size_t size)
{
    char low[256];
    snprintf(low, sizeof low, "%s", token);
    lower_utf8(low);
    char *h = strchr(low, '@') ? strchr(low, '@') + 1 : low;
    if (strstr(h, "://")) h = strstr(h, "://") + 3;
    if (!strncmp(h, "www.", 4)) h += 4;
    size_t k = 0;
    for (; *h && *h != '.' && *h != '/' && k + 1 < size; h++)
        if (isalnum((unsigned char) *h)) out[k++] = *h;
    out[k] = 0;
}

/* ------------------------------------------------------------------ business card: lines and fields */

typedef struct { char *text; int l, t, r, b; } Token;
typedef struct { Token *tok; int n, cap; } Line;
typedef struct { int type; char *text; int l, t, r, b; } Field;
typedef struct { Field *f; int n, cap; } Fields;

static void box_add(int *l, int *t, int *r, int *b, const Token *k, int first)
{
    if (first) { *l = k->l; *t = k->t; *r = k->r; *b = k->b; return; }
    if (k->l < *l) *l = k->l;
    if (k->t < *t) *t = k->t;
    if (k->r > *r) *r = k->r;
    if (k->b > *b) *b = k->b;
}

static void add_field(Fields *fs, int type, char *text, int l, int t, int r, int b)
{
    if (fs->n == fs->cap) {
        fs->cap = fs->cap ? fs->cap * 2 : 16;
        fs->f = realloc(fs->f, fs->cap * sizeof(Field));
    }
    fs->f[fs->n++] = (Field) { type, text, l, t, r, b };
}

/* Joins the tokens of a line that are selected by mask (NULL = all) with spaces; sets the box. */
static char *join_tokens(const Line *ln, const char *mask, char want, int *l, int *t, int *r, int *b)
{
    size_t size = 1;
    for (int i = 0; i < ln->n; i++) size += strlen(ln->tok[i].text) + 1;
    char *s = malloc(size);
    s[0] = 0;
    int first = 1;
    for (int i = 0; i < ln->n; i++) {
        if (mask && mask[i] != want) continue;
        if (!first) strcat(s, " ");
        strcat(s, ln->tok[i].text);
        box_add(l, t, r, b, &ln->tok[i], first);
        first = 0;
    }
    return s;
}

static int phone_type(const char *label)
{
    if (!label) return T_OFFICE;
    if (is_label(label, KW_FAX)) return T_OFFICE_FAX;
    if (is_label(label, KW_MOBILE)) return T_MOBILE;
    if (is_label(label, KW_PAGER)) return T_PAGER;
    if (is_label(label, KW_HOME)) return T_HOME;
    if (is_label(label, KW_PHONE)) return T_OFFICE;
    return -1;
}

/*
 * Takes the e-mail addresses, web addresses and phone numbers out of a line as fields; what is
 * left (mask 't') is the line's plain text. Phone numbers are the digits that follow a phone label,
 * or a line of digits alone.
 */
static void split_line(Line *ln, Fields *fs, char *mask)
{
    int contact = 0;
    for (int i = 0; i < ln->n; i++) {
        Token *k = &ln->tok[i];
        mask[i] = 't';
        /* "john" "@acme.com" or "john@" "acme.com" read as two words */
        if (i + 1 < ln->n && k->text[0] && k->text[strlen(k->text) - 1] == '@') {
            Token *nx = &ln->tok[i + 1];
            k->text = realloc(k->text, strlen(k->text) + strlen(nx->text) + 1);
            strcat(k->text, nx->text);
            box_add(&k->l, &k->t, &k->r, &k->b, nx, 0);
            nx->text[0] = 0;
        }
        char *v = strdup(k->text);
        trim_punct(v);
        if (is_email(v)) {
            add_field(fs, T_EMAIL_OFFICE, v, k->l, k->t, k->r, k->b);
            mask[i] = 'x';
            contact = 1;
        } else if (is_url(v)) {
            add_field(fs, T_URL, v, k->l, k->t, k->r, k->b);
            mask[i] = 'x';
            contact = 1;
        } else {
            free(v);
        }
        if (!count_alnum(k->text) && !strchr(k->text, '&')) mask[i] = 'x';
    }
    if (contact)
        for (int i = 0; i < ln->n; i++)
            if (mask[i] == 't' && is_label(ln->tok[i].text, KW_MAILWEB)) mask[i] = 'x';

    int plain = 0;
    for (int i = 0; i < ln->n; i++)
        if (mask[i] == 't' && !is_number_token(ln->tok[i].text) && phone_type(ln->tok[i].text) < 0) plain = 1;

    /* segments: [label] number... ; mask 'p' marks the tokens taken as a phone number */
    for (int i = 0; i < ln->n;) {
        if (mask[i] != 't') { i++; continue; }
        int label = -1, type = T_OFFICE;
        if (!is_number_token(ln->tok[i].text)) {
            type = phone_type(ln->tok[i].text);
            if (type < 0) { i++; continue; }
            label = i++;
            while (i < ln->n && mask[i] == 't' && !is_number_token(ln->tok[i].text)
                   && phone_type(ln->tok[i].text) >= 0) i++;      /* "Tel / Fax", "Mobile phone" */
        }
        int start = i, digits = 0;
        while (i < ln->n && (mask[i] == 'x' || (mask[i] == 't' && is_number_token(ln->tok[i].text)))) {
            digits += count_digits(ln->tok[i].text);
            i++;
        }
        if (digits < 6 || (label < 0 && plain)) {
            if (i == start) i++;
            continue;
        }
        char *num = malloc(1);
        num[0] = 0;
        int l = 0, t = 0, r = 0, b = 0, first = 1;
        for (int j = start; j < i; j++) {
            if (mask[j] != 't') continue;
            num = realloc(num, strlen(num) + strlen(ln->tok[j].text) + 2);
            if (!first) strcat(num, " ");
            strcat(num, ln->tok[j].text);
            box_add(&l, &t, &r, &b, &ln->tok[j], first);
            first = 0;
            mask[j] = 'p';
        }
        if (label >= 0) {
            for (int j = label; j < start; j++) mask[j] = 'p';
            box_add(&l, &t, &r, &b, &ln->tok[label], 0);
        }
        add_field(fs, type, num, l, t, r, b);
    }
}

static int looks_like_postcode(const char *tok)
{
    const char *p = tok;
    if (isalpha((unsigned char) p[0]) && p[1] == '-') p += 2;                 /* D-80331 */
    else if (isalpha((unsigned char) p[0]) && isalpha((unsigned char) p[1]) && p[2] == '-') p += 3;
    char buf[32];
    snprintf(buf, sizeof buf, "%s", p);
    trim_punct(buf);
    size_t n = strlen(buf), d = strspn(buf, "0123456789");
    if (d >= 4 && d <= 6 && (n == d || (buf[d] == '-' && count_digits(buf) == (int) n - 1))) return 1;
    /* UK: "SW1A 1AA" -> second part digit + two letters */
    return n == 3 && isdigit((unsigned char) buf[0]) && isupper((unsigned char) buf[1])
        && isupper((unsigned char) buf[2]);
}

static int is_address(const Line *ln, const char *mask, const char *low)
{
    if (has_keyword(low, KW_STREET, 0) || has_keyword(low, KW_STREET_IN, 1)) return 1;
    int letters = 0, digits = 0, postcode = 0;
    for (int i = 0; i < ln->n; i++) {
        if (mask[i] != 't') continue;
        const char *s = ln->tok[i].text;
        digits += count_digits(s);
        if (count_alnum(s) > count_digits(s)) letters = 1;
        if (looks_like_postcode(s)) postcode = 1;
    }
    return letters && postcode && digits <= 12;
}

/* Two to four words, each starting with a capital, letters (and - ' .) only. */
static int name_shape(const char *text)
{
    int words = 0, letters = 0;
    char *copy = strdup(text), *save = NULL;
    for (char *w = strtok_r(copy, " ", &save); w; w = strtok_r(NULL, " ", &save)) {
        trim_punct(w);
        if (!*w) continue;
        const unsigned char *p = (const unsigned char *) w;
        unsigned c = next_cp(&p);
        if (!cp_upper(c)) { words = -99; break; }
        letters++;
        while (*p) {
            c = next_cp(&p);
            if (cp_letter(c)) letters++;
            else if (!strchr("-.'", (int) c) && c != 0x2019) { words = -99; break; }
        }
        words++;
    }
    free(copy);
    return words >= 2 && words <= 4 && letters >= 4;
}

static int shares_word_with(const char *text, const char *local)
{
    char *copy = strdup(text), *save = NULL;
    int hit = 0;
    lower_utf8(copy);
    for (char *w = strtok_r(copy, " .-,", &save); w && !hit; w = strtok_r(NULL, " .-,", &save))
        hit = strlen(w) >= 2 && strstr(local, w) != NULL;
    free(copy);
    return hit;
}

static int cmp_lines(const void *a, const void *b)
{
    const Line *x = a, *y = b;
    int tx = x->n ? x->tok[0].t : 0, ty = y->n ? y->tok[0].t : 0;
    if (abs(tx - ty) > 4) return tx - ty;
    return (x->n ? x->tok[0].l : 0) - (y->n ? y->tok[0].l : 0);
}

/* Types the text lines; fills fs with fields in reading order. */
static void classify_card(Line *lines, int count, Fields *fs)
{
    qsort(lines, count, sizeof(Line), cmp_lines);
    char **text = calloc(count, sizeof(char *));
    char **masks = calloc(count, sizeof(char *));
    int *type = calloc(count, sizeof(int)), *box = calloc(count * 4, sizeof(int));

    for (int i = 0; i < count; i++) {
        masks[i] = malloc(lines[i].n + 1);
        split_line(&lines[i], fs, masks[i]);
        int l = 0, t = 0, r = 0, b = 0;
        text[i] = join_tokens(&lines[i], masks[i], 't', &l, &t, &r, &b);
        box[i * 4] = l; box[i * 4 + 1] = t; box[i * 4 + 2] = r; box[i * 4 + 3] = b;
        if (count_alnum(text[i]) < 2) { free(text[i]); text[i] = NULL; }
    }

    /* domains and mailbox names of the e-mail and web fields */
    char cores[8][64], local[256] = "";
    int ncores = 0;
    for (int i = 0; i < fs->n && ncores < 8; i++) {
        if (fs->f[i].type != T_EMAIL_OFFICE && fs->f[i].type != T_URL) continue;
        host_core(fs->f[i].text, cores[ncores], sizeof cores[0]);
        if (strlen(cores[ncores]) >= 3) ncores++;
        if (fs->f[i].type == T_EMAIL_OFFICE && strlen(local) + strlen(fs->f[i].text) + 2 < sizeof local) {
            strncat(local, fs->f[i].text, strchr(fs->f[i].text, '@') - fs->f[i].text);
            strcat(local, " ");
        }
    }
    lower_utf8(local);

    int best = -1, bestScore = -1;
    for (int i = 0; i < count; i++) {
        if (!text[i]) continue;
        char *low = strdup(text[i]);
        lower_utf8(low);
        char norm[256];
        size_t k = 0;
        for (const char *p = low; *p && k + 1 < sizeof norm; p++)
            if (isalnum((unsigned char) *p)) norm[k++] = *p;
        norm[k] = 0;
        int domain = 0;
        for (int c = 0; c < ncores && k >= 3; c++)
            domain |= !strncmp(norm, cores[c], strlen(cores[c])) || !strncmp(cores[c], norm, k);

        if (is_address(&lines[i], masks[i], low)) type[i] = T_ADDRESS_OFFICE;
        else if (has_keyword(low, KW_LEGAL, 0) || domain) type[i] = T_COMPANY;
        else if (has_keyword(low, KW_DEPARTMENT, 0)) type[i] = T_DEPARTMENT;
        else if (has_keyword(low, KW_TITLE, 0)) type[i] = T_JOBTITLE;
        else if (has_keyword(low, KW_COMPANY, 0)) type[i] = T_COMPANY;
        else type[i] = T_OTHER;
        if (type[i] == T_OTHER && name_shape(text[i])) {
            /* the name: a mailbox-name match first, then the tallest line */
            int score = box[i * 4 + 3] - box[i * 4 + 1] + (local[0] && shares_word_with(text[i], local) ? 10000 : 0);
            if (score > bestScore) { bestScore = score; best = i; }
        }
        free(low);
    }

    for (int i = 0; i < count; i++) {
        if (!text[i]) continue;
        int *bx = &box[i * 4];
        if (i == best) {
            /* all words but the last are the first name */
            int l = 0, t = 0, r = 0, b = 0, first = 1, last = -1;
            for (int j = 0; j < lines[i].n; j++)
                if (masks[i][j] == 't' && count_alnum(lines[i].tok[j].text)) last = j;
            char *fn = malloc(strlen(text[i]) + 1);
            fn[0] = 0;
            for (int j = 0; j < last; j++) {
                if (masks[i][j] != 't' || (last > 1 && is_label(lines[i].tok[j].text, KW_HONORIFIC))) continue;
                if (!first) strcat(fn, " ");
                strcat(fn, lines[i].tok[j].text);
                trim_punct(fn);
                box_add(&l, &t, &r, &b, &lines[i].tok[j], first);
                first = 0;
            }
            add_field(fs, T_FIRST_NAME, fn, l, t, r, b);
            Token *lt = &lines[i].tok[last];
            char *ln = strdup(lt->text);
            trim_punct(ln);
            add_field(fs, T_LAST_NAME, ln, lt->l, lt->t, lt->r, lt->b);
            free(text[i]);
        } else if (type[i] == T_ADDRESS_OFFICE) {
            /* an address goes on over the address lines right below it */
            int lastTop = bx[1], lastBottom = bx[3];
            for (int j = i + 1; j < count && text[j] && type[j] == T_ADDRESS_OFFICE && j != best
                 && box[j * 4 + 1] - lastBottom < 2 * (lastBottom - lastTop); j++) {
                int *nb = &box[j * 4];
                text[i] = realloc(text[i], strlen(text[i]) + strlen(text[j]) + 3);
                strcat(strcat(text[i], ", "), text[j]);
                if (nb[0] < bx[0]) bx[0] = nb[0];
                if (nb[2] > bx[2]) bx[2] = nb[2];
                bx[3] = nb[3];
                lastTop = nb[1];
                lastBottom = nb[3];
                free(text[j]);
                text[j] = NULL;
            }
            add_field(fs, T_ADDRESS_OFFICE, text[i], bx[0], bx[1], bx[2], bx[3]);
        } else {
            add_field(fs, type[i], text[i], bx[0], bx[1], bx[2], bx[3]);
        }
    }
    for (int i = 0; i < count; i++) free(masks[i]);
    free(masks); free(text); free(type); free(box);
}

static void push_token(Line *ln, Token k, const char *text)
{
    if (ln->n == ln->cap) {
        ln->cap = ln->cap ? ln->cap * 2 : 8;
        ln->tok = realloc(ln->tok, ln->cap * sizeof(Token));
    }
    k.text = strdup(text);
    ln->tok[ln->n++] = k;
}

JNIEXPORT jint JNICALL Java_com_cylazo_mobireader_engine_eur_OcrEngineEur4_1Integrate_nativeRecognizeBizCard(
    JNIEnv *env, jobject thiz, jbyteArray image, jint w, jint h)
{
    Run run = { .env = env, .engine = thiz };
    Run *r = &run;
    int rc = recognize_page(r, image, w, h, PSM_SPARSE_TEXT);
    if (rc != ERR_NONE) return rc;

    jmethodID addField = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "addBizcardField",
                                             "(ILjava/lang/String;IIII)V");
    if (!addField) {
        (*env)->ExceptionClear(env);
        r->failed = 1;
        return finish_run(r, 0);
    }

    Line *lines = NULL;
    int count = 0;
    TessResultIterator *ri = TessBaseAPIGetIterator(g_api);
    if (ri) {
        TessPageIterator *pi = TessResultIteratorGetPageIterator(ri);
        TessPageIteratorBegin(pi);
        do {
            Token k;
            char *text = TessResultIteratorGetUTF8Text(ri, RIL_WORD);
            if (!text) continue;
            if (!TessPageIteratorBoundingBox(pi, RIL_WORD, &k.l, &k.t, &k.r, &k.b) || !*text) {
                TessDeleteText(text);
                continue;
            }
            if (TessPageIteratorIsAtBeginningOf(pi, RIL_TEXTLINE) || count == 0) {
                lines = realloc(lines, (count + 1) * sizeof(Line));
                lines[count++] = (Line) { NULL, 0, 0 };
            }
            /* "Tel:+1" read as one word is a label and a number */
            char *colon = strchr(text, ':');
            if (colon && colon > text && colon[1] && strchr("+(0123456789", colon[1])) {
                Token num = k;
                k.r = k.l + (int) ((long) (k.r - k.l) * (colon + 1 - text) / strlen(text));
                num.l = k.r;
                num.text = strdup(colon + 1);
                colon[1] = 0;
                push_token(&lines[count - 1], k, text);
                k = num;
            } else {
                k.text = NULL;
            }
            push_token(&lines[count - 1], k, k.text ? k.text : text);
            if (k.text != NULL) free(k.text);
            TessDeleteText(text);
        } while (TessPageIteratorNext(pi, RIL_WORD));
        TessResultIteratorDelete(ri);
    }

    Fields fs = { NULL, 0, 0 };
    classify_card(lines, count, &fs);
    for (int i = 0; i < fs.n; i++) {
        Field *f = &fs.f[i];
        if (!r->failed && !check_cancel(r)) {
            jstring s = new_jstring(env, f->text);
            call_engine(r, addField, f->type, s, f->l, f->t, f->r, f->b);
            (*env)->DeleteLocalRef(env, s);
            report_progress(r, 90 + 10 * (i + 1) / fs.n);
        }
        free(f->text);
    }
    free(fs.f);
    for (int i = 0; i < count; i++) {
        for (int j = 0; j < lines[i].n; j++) free(lines[i].tok[j].text);
        free(lines[i].tok);
    }
    free(lines);
    return finish_run(r, fs.n > 0);
}
