/*
 * Stand-in for the native els long-connection library (uniffi_els), which is not part of this
 * repository. It exports the functions that uniffi.els.UniffiLib declares, with uniffi's calling
 * conventions (RustBuffer, call status, futures polled through a continuation callback, callback
 * interfaces called through registered tables), and answers in place of the long-connection
 * server: a built connection is connected at once, message ids count up from 1, ping, ack and app
 * events are accepted while connected, a business message that expects a reply gets its payload
 * back, one that expects none goes to the message callback, and after disconnect every sending
 * call fails. Futures are ready as soon as they are made.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    uint64_t capacity;
    uint64_t len;
    uint8_t *data;
} RustBuffer;

typedef struct {
    int8_t code;
    RustBuffer error_buf;
} RustCallStatus;

typedef void (*ContinuationCallback)(uint64_t data, int8_t poll_result);
typedef void (*CallbackFree)(uint64_t handle);
typedef void (*CallbackMethod)(uint64_t handle, RustBuffer arg, void *out_return, RustCallStatus *status);

typedef struct {
    CallbackMethod on_event;
    CallbackFree free;
} EventVTable;

typedef struct {
    CallbackMethod on_message;
    CallbackFree free;
} MsgVTable;

enum { CALL_SUCCESS = 0, CALL_ERROR = 1 };
enum { POLL_READY = 0 };
/* 1-based variant positions, as the Java enums are lowered. */
enum { EVENT_CONNECTED = 1, EVENT_DISCONNECTED = 2 };
enum { APP_EVENT_VARIANTS = 2, SERIALIZE_ALG_VARIANTS = 2 };
enum { MODE_REQUEST_REPLY = 1, MODE_ONE_WAY = 2 };

static const EventVTable *event_vtable;
static const MsgVTable *msg_vtable;

typedef struct {
    pthread_mutex_t lock;
    int refs;
    int connected;
    uint32_t next_message_id;
    int has_event_callback;
    uint64_t event_callback;
    int has_msg_callback;
    uint64_t msg_callback;
} Connection;

typedef struct {
    RustCallStatus status;
    uint32_t u32;
    RustBuffer buffer;
} Future;

static RustBuffer buffer_new(uint64_t size) {
    RustBuffer buffer;
    buffer.data = malloc(size ? size : 1);
    buffer.capacity = size;
    buffer.len = size;
    return buffer;
}

static void buffer_free(RustBuffer buffer) {
    free(buffer.data);
}

static void put_i32(uint8_t *out, uint32_t value) {
    out[0] = (uint8_t)(value >> 24);
    out[1] = (uint8_t)(value >> 16);
    out[2] = (uint8_t)(value >> 8);
    out[3] = (uint8_t)value;
}

/* Reads the big-endian i32 at offset, or -1 when the buffer is too short. */
static int64_t get_i32(RustBuffer buffer, uint64_t offset) {
    if (buffer.len < offset + 4) {
        return -1;
    }
    const uint8_t *in = buffer.data + offset;
    return (int64_t)(((uint32_t)in[0] << 24) | ((uint32_t)in[1] << 16) | ((uint32_t)in[2] << 8) | in[3]);
}

static RustBuffer enum_buffer(uint32_t variant) {
    RustBuffer buffer = buffer_new(4);
    put_i32(buffer.data, variant);
    return buffer;
}

/* An error of the call's own type: an i32 variant, then the message after its i32 length. */
static void set_error(RustCallStatus *status, const char *message) {
    uint32_t length = (uint32_t)strlen(message);
    status->code = CALL_ERROR;
    status->error_buf = buffer_new(8 + length);
    put_i32(status->error_buf.data, 1);
    put_i32(status->error_buf.data + 4, length);
    memcpy(status->error_buf.data + 8, message, length);
}

static Future *future_new(void) {
    return calloc(1, sizeof(Future));
}

static uint64_t future_handle(Future *future) {
    return (uint64_t)(uintptr_t)future;
}

static Future *future_of(uint64_t handle) {
    return (Future *)(uintptr_t)handle;
}

RustBuffer ffi_els_rustbuffer_alloc(uint64_t size, RustCallStatus *status) {
    status->code = CALL_SUCCESS;
    return buffer_new(size);
}

void ffi_els_rustbuffer_free(RustBuffer buffer, RustCallStatus *status) {
    status->code = CALL_SUCCESS;
    buffer_free(buffer);
}

void uniffi_els_fn_init_callback_vtable_unieventcallback(const EventVTable *vtable) {
    event_vtable = vtable;
}

void uniffi_els_fn_init_callback_vtable_unimsgcallback(const MsgVTable *vtable) {
    msg_vtable = vtable;
}

static void connection_release(Connection *connection) {
    pthread_mutex_lock(&connection->lock);
    int refs = --connection->refs;
    pthread_mutex_unlock(&connection->lock);
    if (refs > 0) {
        return;
    }
    if (connection->has_event_callback) {
        event_vtable->free(connection->event_callback);
    }
    if (connection->has_msg_callback) {
        msg_vtable->free(connection->msg_callback);
    }
    pthread_mutex_destroy(&connection->lock);
    free(connection);
}

void *uniffi_els_fn_clone_unielsconnection(void *pointer, RustCallStatus *status) {
    Connection *connection = pointer;
    status->code = CALL_SUCCESS;
    pthread_mutex_lock(&connection->lock);
    connection->refs++;
    pthread_mutex_unlock(&connection->lock);
    return connection;
}

void uniffi_els_fn_free_unielsconnection(void *pointer, RustCallStatus *status) {
    status->code = CALL_SUCCESS;
    connection_release(pointer);
}

void *uniffi_els_fn_constructor_unielsconnection_build_connection(
        RustBuffer host, int64_t port, int8_t tls, RustBuffer device_id, RustBuffer app_version,
        RustBuffer bundle_id, RustBuffer os_version, RustBuffer network_type, RustBuffer app_secret,
        RustBuffer brand, RustBuffer model, int32_t i, uint32_t i2, RustBuffer wrapper_version,
        RustCallStatus *status) {
    (void)tls;
    (void)i;
    (void)i2;
    int host_empty = host.len == 0;
    RustBuffer owned[] = {host, device_id, app_version, bundle_id, os_version, network_type,
                          app_secret, brand, model, wrapper_version};
    for (size_t index = 0; index < sizeof(owned) / sizeof(owned[0]); index++) {
        buffer_free(owned[index]);
    }
    status->code = CALL_SUCCESS;
    if (host_empty) {
        set_error(status, "host is empty");
        return NULL;
    }
    if (port < 1 || port > 65535) {
        set_error(status, "port is outside 1-65535");
        return NULL;
    }
    Connection *connection = calloc(1, sizeof(Connection));
    pthread_mutex_init(&connection->lock, NULL);
    connection->refs = 1;
    connection->connected = 1;
    connection->next_message_id = 1;
    return connection;
}

static void call_event_callback(uint64_t handle, uint32_t event) {
    RustCallStatus status = {0};
    event_vtable->on_event(handle, enum_buffer(event), NULL, &status);
}

/* Reads the connection state under its lock; the caller owns the clone that it passes. */
static int is_connected(Connection *connection) {
    pthread_mutex_lock(&connection->lock);
    int connected = connection->connected;
    pthread_mutex_unlock(&connection->lock);
    return connected;
}

/* The calls that send to the server fail once the connection is no longer connected. */
static uint64_t send_call(Connection *connection) {
    Future *future = future_new();
    if (!is_connected(connection)) {
        set_error(&future->status, "not connected");
    }
    connection_release(connection);
    return future_handle(future);
}

uint64_t uniffi_els_fn_method_unielsconnection_disconnect(void *pointer) {
    Connection *connection = pointer;
    pthread_mutex_lock(&connection->lock);
    int was_connected = connection->connected;
    connection->connected = 0;
    int has_callback = connection->has_event_callback;
    uint64_t callback = connection->event_callback;
    pthread_mutex_unlock(&connection->lock);
    if (was_connected && has_callback) {
        call_event_callback(callback, EVENT_DISCONNECTED);
    }
    connection_release(connection);
    return future_handle(future_new());
}

uint64_t uniffi_els_fn_method_unielsconnection_gen_message_id(void *pointer) {
    Connection *connection = pointer;
    Future *future = future_new();
    pthread_mutex_lock(&connection->lock);
    future->u32 = connection->next_message_id++;
    pthread_mutex_unlock(&connection->lock);
    connection_release(connection);
    return future_handle(future);
}

uint64_t uniffi_els_fn_method_unielsconnection_query_current_event(void *pointer) {
    Connection *connection = pointer;
    Future *future = future_new();
    future->buffer = enum_buffer(is_connected(connection) ? EVENT_CONNECTED : EVENT_DISCONNECTED);
    connection_release(connection);
    return future_handle(future);
}

uint64_t uniffi_els_fn_method_unielsconnection_report_app_event(void *pointer, RustBuffer event_type, uint32_t value) {
    (void)value;
    int64_t variant = get_i32(event_type, 0);
    buffer_free(event_type);
    if (variant < 1 || variant > APP_EVENT_VARIANTS) {
        Future *future = future_new();
        set_error(&future->status, "unknown app event type");
        connection_release(pointer);
        return future_handle(future);
    }
    return send_call(pointer);
}

uint64_t uniffi_els_fn_method_unielsconnection_send_ack(void *pointer, uint8_t kind, uint32_t i, uint32_t i2) {
    (void)kind;
    (void)i;
    (void)i2;
    return send_call(pointer);
}

uint64_t uniffi_els_fn_method_unielsconnection_send_ping(void *pointer, uint32_t i, uint32_t i2) {
    (void)i;
    (void)i2;
    return send_call(pointer);
}

uint64_t uniffi_els_fn_method_unielsconnection_send_biz_message(
        void *pointer, uint8_t kind, RustBuffer payload, RustBuffer serialize_alg, RustBuffer biz_mode,
        uint32_t i, uint32_t i2, uint32_t i3) {
    (void)kind;
    (void)i;
    (void)i2;
    (void)i3;
    Connection *connection = pointer;
    Future *future = future_new();
    int64_t length = get_i32(payload, 0);
    int64_t alg = get_i32(serialize_alg, 0);
    int64_t mode = get_i32(biz_mode, 0);
    buffer_free(serialize_alg);
    buffer_free(biz_mode);
    if (length < 0 || payload.len != 4 + (uint64_t)length || alg < 1 || alg > SERIALIZE_ALG_VARIANTS
            || (mode != MODE_REQUEST_REPLY && mode != MODE_ONE_WAY)) {
        set_error(&future->status, "malformed business message");
    } else if (!is_connected(connection)) {
        set_error(&future->status, "not connected");
    } else if (mode == MODE_REQUEST_REPLY) {
        /* Some(payload): a 1 byte, then the bytes after their i32 length. */
        future->buffer = buffer_new(1 + payload.len);
        future->buffer.data[0] = 1;
        memcpy(future->buffer.data + 1, payload.data, payload.len);
    } else {
        future->buffer = buffer_new(1);
        future->buffer.data[0] = 0;
        pthread_mutex_lock(&connection->lock);
        int has_callback = connection->has_msg_callback;
        uint64_t callback = connection->msg_callback;
        pthread_mutex_unlock(&connection->lock);
        if (has_callback) {
            RustCallStatus status = {0};
            RustBuffer message = buffer_new(payload.len);
            memcpy(message.data, payload.data, payload.len);
            msg_vtable->on_message(callback, message, NULL, &status);
        }
    }
    buffer_free(payload);
    connection_release(connection);
    return future_handle(future);
}

/* Puts a callback handle in its slot and lets the one it replaces go; returns the state then. */
static int replace_callback(Connection *connection, int *has_callback, uint64_t *slot, uint64_t callback,
                            CallbackFree free_callback) {
    pthread_mutex_lock(&connection->lock);
    int had_callback = *has_callback;
    uint64_t previous = *slot;
    *has_callback = 1;
    *slot = callback;
    int connected = connection->connected;
    pthread_mutex_unlock(&connection->lock);
    if (had_callback) {
        free_callback(previous);
    }
    return connected;
}

uint64_t uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(void *pointer, uint64_t callback) {
    Connection *connection = pointer;
    int connected = replace_callback(connection, &connection->has_event_callback,
                                     &connection->event_callback, callback, event_vtable->free);
    /* A new callback hears the current state at once. */
    call_event_callback(callback, connected ? EVENT_CONNECTED : EVENT_DISCONNECTED);
    connection_release(connection);
    return future_handle(future_new());
}

uint64_t uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(void *pointer, uint64_t callback) {
    Connection *connection = pointer;
    replace_callback(connection, &connection->has_msg_callback, &connection->msg_callback, callback,
                     msg_vtable->free);
    connection_release(connection);
    return future_handle(future_new());
}

static void future_poll(uint64_t handle, ContinuationCallback callback, uint64_t data) {
    (void)handle;
    callback(data, POLL_READY);
}

/* Hands the call status over to the caller, with ownership of its error buffer. */
static Future *future_complete(uint64_t handle, RustCallStatus *status) {
    Future *future = future_of(handle);
    *status = future->status;
    future->status.code = CALL_SUCCESS;
    future->status.error_buf.data = NULL;
    return future;
}

static void future_free(uint64_t handle) {
    Future *future = future_of(handle);
    buffer_free(future->status.error_buf);
    buffer_free(future->buffer);
    free(future);
}

void ffi_els_rust_future_poll_void(uint64_t handle, ContinuationCallback callback, uint64_t data) {
    future_poll(handle, callback, data);
}

void ffi_els_rust_future_complete_void(uint64_t handle, RustCallStatus *status) {
    future_complete(handle, status);
}

void ffi_els_rust_future_free_void(uint64_t handle) {
    future_free(handle);
}

void ffi_els_rust_future_poll_u32(uint64_t handle, ContinuationCallback callback, uint64_t data) {
    future_poll(handle, callback, data);
}

uint32_t ffi_els_rust_future_complete_u32(uint64_t handle, RustCallStatus *status) {
    return future_complete(handle, status)->u32;
}

void ffi_els_rust_future_free_u32(uint64_t handle) {
    future_free(handle);
}

void ffi_els_rust_future_poll_rust_buffer(uint64_t handle, ContinuationCallback callback, uint64_t data) {
    future_poll(handle, callback, data);
}

RustBuffer ffi_els_rust_future_complete_rust_buffer(uint64_t handle, RustCallStatus *status) {
    Future *future = future_complete(handle, status);
    RustBuffer buffer = future->buffer;
    future->buffer.data = NULL;
    if (status->code != CALL_SUCCESS) {
        buffer_free(buffer);
        buffer = (RustBuffer){0, 0, NULL};
    }
    return buffer;
}

void ffi_els_rust_future_free_rust_buffer(uint64_t handle) {
    future_free(handle);
}
