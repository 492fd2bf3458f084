.read src/main/resources/db/skema.sql
-- Data contoh untuk mencoba keikopos. Dari akar repositori: sqlite3 ~/keikopos.db < data/contoh.sql
-- Memakai INSERT OR REPLACE sehingga boleh dimuat ulang (saldo dan sisa faktur kembali ke nilai awal).
INSERT OR REPLACE INTO supplier (kode, nama, saldo) VALUES
 ('S001', 'PT Sumber Makmur', 7500000),
 ('S002', 'CV Jaya Abadi', 3200000);
INSERT OR REPLACE INTO customer (kode, nama, saldo) VALUES
 ('C001', 'Toko Berkah', 4250000),
 ('C002', 'Warung Bu Sari', 1800000);
-- Faktur terbuka: mitra = kode supplier / customer.
INSERT OR REPLACE INTO beli_head (id, no_nota, tanggal, mitra, sisa_faktur) VALUES
 ('beli-1', 'PB-0001', '2025-01-06 09:15:00', 'S001', 5000000),
 ('beli-2', 'PB-0002', '2025-01-20 14:30:00', 'S001', 2500000),
 ('beli-3', 'PB-0003', '2025-01-22 10:00:00', 'S002', 3200000);
INSERT OR REPLACE INTO jual_head (id, no_nota, tanggal, mitra, sisa_faktur) VALUES
 ('jual-1', 'PJ-0001', '2025-01-08 11:00:00', 'C001', 3000000),
 ('jual-2', 'PJ-0002', '2025-01-25 16:45:00', 'C001', 1250000),
 ('jual-3', 'PJ-0003', '2025-01-27 09:30:00', 'C002', 1800000);
-- Akun bank: grup kategori 1, header bernama "... BANK", dua akun detail.
INSERT OR REPLACE INTO coa_group (id, category_id, nama) VALUES (1, 1, 'Aktiva Lancar');
INSERT OR REPLACE INTO coa_header (id, group_id, nama) VALUES (11, 1, 'KAS DAN BANK');
INSERT OR REPLACE INTO coa_akun (kode_akun, header_id, nama) VALUES
 ('1102', 11, 'Bank BCA'),
 ('1103', 11, 'Bank Mandiri');
-- User: admin boleh mengubah data ("Editing"), kasir tidak.
INSERT OR REPLACE INTO users (id, user_id, user_name, password, level) VALUES
 ('u-admin', 'admin', 'Admin', 'admin', 'ADMIN'),
 ('u-kasir', 'kasir', 'Kasir', 'kasir', 'KASIR');
INSERT OR REPLACE INTO hak_akses (level, izin) VALUES ('ADMIN', 'Editing'), ('KASIR', '');
INSERT OR REPLACE INTO biaya_operasional
 (id, no_trx, tanggal, nama_biaya, kode_akun, jumlah, tunai, non_tunai, bank, keterangan, lokasi, user_id, is_deleted) VALUES
 ('bo-1', 'BO-0001', '2025-01-10 08:00:00', 'Listrik', '6101', 850000, 850000, 0, NULL, 'Tagihan PLN Januari', 'TOKO', 'admin', 0),
 ('bo-2', 'BO-0002', '2025-01-15 13:20:00', 'Ongkos Kirim', '6102', 150000, 0, 150000, '1102', 'Kirim ke Toko Berkah', 'TOKO', 'kasir', 0),
 ('bo-3', 'BO-0003', '2025-01-18 10:05:00', 'Air Galon', '6103', 40000, 40000, 0, NULL, 'Salah catat', 'TOKO', 'kasir', 1);
