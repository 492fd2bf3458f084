-- Skema database lokal keikopos (SQLite). Dijalankan setiap kali database dibuka.
CREATE TABLE IF NOT EXISTS supplier (kode TEXT PRIMARY KEY, nama TEXT NOT NULL, saldo REAL NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS customer (kode TEXT PRIMARY KEY, nama TEXT NOT NULL, saldo REAL NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS beli_head (id TEXT PRIMARY KEY, no_nota TEXT, tanggal TEXT, mitra TEXT NOT NULL, sisa_faktur REAL NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS jual_head (id TEXT PRIMARY KEY, no_nota TEXT, tanggal TEXT, mitra TEXT NOT NULL, sisa_faktur REAL NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS hutang (
    id TEXT PRIMARY KEY, trx_no TEXT NOT NULL, tanggal TEXT, mitra TEXT, nama_mitra TEXT, faktur_id TEXT,
    bayar REAL, tunai REAL, non_tunai REAL, bank TEXT, keterangan TEXT, metode_bayar TEXT,
    no_bg TEXT, tgl_bg TEXT, jatuh_tempo_bg TEXT, bank_bg TEXT, user_id TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0, is_synced INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS piutang (
    id TEXT PRIMARY KEY, trx_no TEXT NOT NULL, tanggal TEXT, mitra TEXT, nama_mitra TEXT, faktur_id TEXT,
    bayar REAL, tunai REAL, non_tunai REAL, bank TEXT, keterangan TEXT, metode_bayar TEXT,
    no_bg TEXT, tgl_bg TEXT, jatuh_tempo_bg TEXT, bank_bg TEXT, user_id TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0, is_synced INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS bilyet_giro (
    id TEXT PRIMARY KEY, no_bg TEXT NOT NULL, tanggal TEXT, jatuh_tempo TEXT, tipe TEXT, sumber TEXT,
    nilai REAL, bank TEXT, nama_penulis TEXT, no_trx TEXT, keterangan TEXT, status TEXT, user_id TEXT,
    created_at INTEGER, is_synced INTEGER NOT NULL DEFAULT 0, is_deleted INTEGER NOT NULL DEFAULT 0, updated_at INTEGER);
CREATE TABLE IF NOT EXISTS biaya_operasional (
    id TEXT PRIMARY KEY, no_trx TEXT, tanggal TEXT, nama_biaya TEXT, kode_akun TEXT, jumlah REAL, tunai REAL,
    non_tunai REAL, bank TEXT, keterangan TEXT, lokasi TEXT, user_id TEXT, is_deleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS coa_group (id INTEGER PRIMARY KEY, category_id INTEGER NOT NULL, nama TEXT);
CREATE TABLE IF NOT EXISTS coa_header (id INTEGER PRIMARY KEY, group_id INTEGER NOT NULL, nama TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS coa_akun (kode_akun TEXT PRIMARY KEY, header_id INTEGER NOT NULL, nama TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS users (
    id TEXT PRIMARY KEY, user_id TEXT NOT NULL UNIQUE, user_name TEXT NOT NULL, password TEXT NOT NULL,
    level TEXT, row_version INTEGER NOT NULL DEFAULT 0, is_deleted INTEGER NOT NULL DEFAULT 0);
-- izin: nama-nama izin dipisah koma, mis. "Editing"
CREATE TABLE IF NOT EXISTS hak_akses (level TEXT PRIMARY KEY, izin TEXT NOT NULL DEFAULT '');
CREATE TABLE IF NOT EXISTS app_setting (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE IF NOT EXISTS app_error_log (
    id INTEGER PRIMARY KEY AUTOINCREMENT, waktu TEXT, layer TEXT, fungsi TEXT, pesan TEXT, tipe_exception TEXT);
