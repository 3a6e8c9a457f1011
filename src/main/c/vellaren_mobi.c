/* JNI library vellaren_mobi for com.vellaren.client.tool.MobiNative: reads MOBI/AZW/AZW3 with
 * libmobi and writes an image-per-page EPUB with libzip. */
#include <jni.h>
#include <mobi.h>
#include <zip.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static MOBIData *load(JNIEnv *env, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return NULL;
    MOBIData *m = mobi_init();
    if (m != NULL && mobi_load_filename(m, path) != MOBI_SUCCESS) {
        mobi_free(m);
        m = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return m;
}

static int is_image_record(const MOBIPdbRecord *r) {
    const unsigned char *d = r->data;
    if (d == NULL || r->size < 8) return 0;
    return (d[0] == 0xFF && d[1] == 0xD8 && d[2] == 0xFF) || memcmp(d, "\x89PNG", 4) == 0
        || memcmp(d, "GIF8", 4) == 0 || (d[0] == 'B' && d[1] == 'M');
}

static int is_image_part(const MOBIPart *p) {
    return p != NULL && p->size > 0 && (p->type == T_JPG || p->type == T_GIF || p->type == T_PNG || p->type == T_BMP);
}

/* The image the EXTH cover offset names, else the first image record. */
JNIEXPORT jbyteArray JNICALL
Java_com_vellaren_client_tool_MobiNative_nativeGetCover(JNIEnv *env, jobject self, jstring jpath) {
    (void) self;
    MOBIData *m = load(env, jpath);
    if (m == NULL) return NULL;
    const MOBIPdbRecord *img = NULL;
    size_t first = mobi_get_first_resource_record(m);
    if (first != MOBI_NOTSET) {
        MOBIExthHeader *exth = mobi_get_exthrecord_by_tag(m, EXTH_COVEROFFSET);
        if (exth != NULL) {
            const MOBIPdbRecord *r = mobi_get_record_by_seqnumber(m, first + mobi_decode_exthvalue(exth->data, exth->size));
            if (r != NULL && is_image_record(r)) img = r;
        }
        for (const MOBIPdbRecord *r = mobi_get_record_by_seqnumber(m, first); img == NULL && r != NULL; r = r->next) {
            if (is_image_record(r)) img = r;
        }
    }
    jbyteArray out = NULL;
    if (img != NULL) {
        out = (*env)->NewByteArray(env, (jsize) img->size);
        if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, (jsize) img->size, (const jbyte *) img->data);
    }
    mobi_free(m);
    return out;
}

static int add(zip_t *z, const char *name, const void *data, size_t len, int freep) {
    zip_source_t *src = zip_source_buffer(z, data, len, freep);
    if (src == NULL) {
        if (freep) free((void *) data);
        return -1;
    }
    zip_int64_t i = zip_file_add(z, name, src, ZIP_FL_OVERWRITE | ZIP_FL_ENC_UTF_8);
    if (i < 0) {
        zip_source_free(src);
        return -1;
    }
    return (int) i;
}

static int add_text(zip_t *z, const char *name, char *buf, size_t len) {
    return buf == NULL ? -1 : add(z, name, buf, len, 1);
}

static void put_escaped(FILE *f, const char *s) {
    for (; s != NULL && *s; s++) {
        switch (*s) {
            case '&': fputs("&amp;", f); break;
            case '<': fputs("&lt;", f); break;
            case '>': fputs("&gt;", f); break;
            case '"': fputs("&quot;", f); break;
            default: fputc(*s, f);
        }
    }
}

/* Pages are the images the book's markup shows, in reading order (libmobi names them
 * resourceNNNNN.ext); a book whose markup shows none gets all its images in record order. */
static size_t collect_pages(const MOBIRawml *raw, MOBIPart ***out) {
    size_t n = 0, cap = 16;
    MOBIPart **pages = malloc(cap * sizeof *pages);
    if (pages == NULL) return 0;
    for (const MOBIPart *mk = raw->markup; mk != NULL; mk = mk->next) {
        const char *d = (const char *) mk->data;
        for (size_t i = 0; i + 14 <= mk->size; i++) {
            if (memcmp(d + i, "resource", 8) != 0) continue;
            size_t uid = 0, k = i + 8;
            for (; k < i + 13 && d[k] >= '0' && d[k] <= '9'; k++) uid = uid * 10 + (size_t) (d[k] - '0');
            if (k != i + 13 || d[k] != '.') continue;
            MOBIPart *p = mobi_get_resource_by_uid(raw, uid);
            if (!is_image_part(p)) continue;
            if (n == cap) {
                MOBIPart **grown = realloc(pages, (cap *= 2) * sizeof *pages);
                if (grown == NULL) break;
                pages = grown;
            }
            pages[n++] = p;
        }
    }
    for (MOBIPart *p = raw->resources; n == 0 && p != NULL; p = p->next) {
        if (!is_image_part(p)) continue;
        if (n == cap) {
            MOBIPart **grown = realloc(pages, (cap *= 2) * sizeof *pages);
            if (grown == NULL) break;
            pages = grown;
        }
        pages[n++] = p;
    }
    *out = pages;
    return n;
}

/* Returns 0 on success; 1 unreadable book, 2 no images, 3 EPUB not written. */
JNIEXPORT jint JNICALL
Java_com_vellaren_client_tool_MobiNative_nativeConvertToEpub(JNIEnv *env, jobject self, jstring jmobi, jstring jepub) {
    (void) self;
    MOBIData *m = load(env, jmobi);
    if (m == NULL) return 1;
    MOBIRawml *raw = mobi_init_rawml(m);
    if (raw == NULL || mobi_parse_rawml(raw, m) != MOBI_SUCCESS) {
        if (raw != NULL) mobi_free_rawml(raw);
        mobi_free(m);
        return 1;
    }
    MOBIPart **pages = NULL;
    size_t count = collect_pages(raw, &pages);
    int rc = count == 0 ? 2 : 3;
    const char *epub = (*env)->GetStringUTFChars(env, jepub, NULL);
    zip_t *z = NULL;
    if (count > 0 && epub != NULL) {
        int err = 0;
        z = zip_open(epub, ZIP_CREATE | ZIP_TRUNCATE, &err);
    }
    if (z != NULL) {
        static const char mimetype[] = "application/epub+zip";
        static const char container[] =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
            "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
            "</container>\n";
        int ok = 1;
        int mi = add(z, "mimetype", mimetype, sizeof mimetype - 1, 0);
        ok = mi >= 0 && zip_set_file_compression(z, (zip_uint64_t) mi, ZIP_CM_STORE, 0) == 0;
        ok = ok && add(z, "META-INF/container.xml", container, sizeof container - 1, 0) >= 0;

        char *opf = NULL, *manifest = NULL, *spine = NULL;
        size_t opf_len = 0, manifest_len = 0, spine_len = 0;
        FILE *fm = open_memstream(&manifest, &manifest_len);
        FILE *fs = open_memstream(&spine, &spine_len);
        if (fm == NULL || fs == NULL) ok = 0;
        for (size_t i = 0; ok && i < count; i++) {
            MOBIFileMeta meta = mobi_get_filemeta_by_type(pages[i]->type);
            char name[64], text[64];
            char *xhtml = NULL;
            size_t xhtml_len = 0;
            FILE *fx = open_memstream(&xhtml, &xhtml_len);
            if (fx == NULL) { ok = 0; break; }
            fprintf(fx, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>%zu</title></head>\n"
                        "<body><div><img src=\"i%04zu.%s\" alt=\"\"/></div></body></html>\n", i + 1, i + 1, meta.extension);
            fclose(fx);
            snprintf(text, sizeof text, "OEBPS/p%04zu.xhtml", i + 1);
            snprintf(name, sizeof name, "OEBPS/i%04zu.%s", i + 1, meta.extension);
            ok = add_text(z, text, xhtml, xhtml_len) >= 0 && add(z, name, pages[i]->data, pages[i]->size, 0) >= 0;
            fprintf(fm, "<item id=\"p%04zu\" href=\"p%04zu.xhtml\" media-type=\"application/xhtml+xml\"/>\n"
                        "<item id=\"i%04zu\" href=\"i%04zu.%s\" media-type=\"%s\"/>\n",
                    i + 1, i + 1, i + 1, i + 1, meta.extension, meta.mime_type);
            fprintf(fs, "<itemref idref=\"p%04zu\"/>\n", i + 1);
        }
        if (fm != NULL) fclose(fm);
        if (fs != NULL) fclose(fs);
        FILE *fo = ok ? open_memstream(&opf, &opf_len) : NULL;
        if (fo != NULL) {
            char *title = mobi_meta_get_title(m);
            fputs("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                  "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">\n"
                  "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>", fo);
            put_escaped(fo, title);
            fputs("</dc:title><dc:identifier id=\"bookid\">urn:vellaren:mobi</dc:identifier><dc:language>und</dc:language></metadata>\n"
                  "<manifest>\n", fo);
            fwrite(manifest, 1, manifest_len, fo);
            fputs("</manifest>\n<spine>\n", fo);
            fwrite(spine, 1, spine_len, fo);
            fputs("</spine>\n</package>\n", fo);
            fclose(fo);
            free(title);
            ok = add_text(z, "OEBPS/content.opf", opf, opf_len) >= 0;
        } else {
            ok = 0;
        }
        free(manifest);
        free(spine);
        if (ok && zip_close(z) == 0) {
            rc = 0;
        } else {
            zip_discard(z);
        }
    }
    if (epub != NULL) (*env)->ReleaseStringUTFChars(env, jepub, epub);
    free(pages);
    mobi_free_rawml(raw);
    mobi_free(m);
    return rc;
}
