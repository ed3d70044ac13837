/*
 * Keeps the piece layout and progress of one download and persists them in a record file named
 * after the save path with a ".tmp" suffix. The constructor loads that record if it belongs to the
 * same URL. Otherwise the caller builds the layout with setTotalLength and addPiece. addProgress
 * moves a piece's start and the downloaded total together, saveRecord writes the whole state, and
 * deleteRecord removes the file once a download finishes or is cancelled.
 */
package com.beldedor.download;

import android.util.SparseArray;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PieceStore {
    private String url;
    private String recordPath;
    private long downloadedLength; // 已经下载值
    private long totalLength;    // 下载的总长度
    private SparseArray<PieceInfo> pieces;
    protected boolean restored;

    public PieceStore(String url, String recordPath) {
        this.downloadedLength = 0l;
        this.url = url;
        this.recordPath = recordPath + ".tmp";
        this.restored = this.loadRecord(url);
    }

    int pieceCount() {
        return this.pieces == null ? 0 : this.pieces.size();
    }

    /**
     * SparseArray.get looks up by key, not by position. Both addPiece (through initPieces) and
     * loadRecord use keys 0..n-1, so the two agree.
     */
    PieceInfo getPiece(int index) {
        return this.pieces == null ? null : this.pieces.get(index);
    }

    public long getDownloadedLength() {
        return this.downloadedLength;
    }

    long getTotalLength() {
        return this.totalLength;
    }

    void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    /**
     * An index with no piece is ignored. Synchronized because several piece threads can report at
     * once.
     */
    synchronized void addProgress(long diff, int pieceIndex) {
        PieceInfo piece = this.pieces.get(pieceIndex);
        if (piece != null) {
            this.advancePiece(piece, diff);
        }

    }

    boolean isComplete() {
        // A zero-length download never counts as complete. With a total of 1000, the store is
        // complete once 1000 bytes are counted.
        return this.downloadedLength > 0l && this.downloadedLength == this.totalLength;
    }

    public void deleteRecord() {
        try {
            File file = new File(this.recordPath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Moving start also moves the offset from which the piece thread resumes its range request.
     * downloadedLength is the sum over all pieces.
     */
    void advancePiece(PieceInfo piece, long diff) {
        piece.start += diff;
        this.downloadedLength += diff;
    }

    /**
     * Writes the URL in modified UTF-8, then the piece count, the downloaded length, the total
     * length and each piece's current start and end, in the order loadRecord reads them. One piece
     * 0..999 with 400 bytes done is stored as start 400, end 999 and downloaded 400. Any
     * exception, including having no pieces yet, returns false.
     */
    boolean saveRecord() {
        DataOutputStream dos = null;
        FileOutputStream fos = null;

        boolean result;
        try {
            File file = new File(this.recordPath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            fos = new FileOutputStream(file);
            dos = new DataOutputStream(fos);
            int count = this.pieces.size();
            dos.writeUTF(this.url);
            dos.writeInt(count);
            dos.writeLong(this.downloadedLength);
            dos.writeLong(this.totalLength);

            for (int i = 0; i < count; ++i) {
                PieceInfo piece = this.pieces.get(i);
                dos.writeLong(piece.start);
                dos.writeLong(piece.end);
            }

            dos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }

        }

        return result;
    }

    /**
     * A record for another URL stays on disk until the next save overwrites it. An unreadable or
     * truncated record is deleted, and none of what was read from it is kept.
     */
    boolean loadRecord(String url) {
        DataInputStream dis = null;
        FileInputStream fis = null;

        boolean result;
        try {
            // The caller also assigns restored from the return value in the constructor.
            this.restored = false;
            File file = new File(this.recordPath);
            if (!file.exists()) {
                return false;
            }

            fis = new FileInputStream(file);
            dis = new DataInputStream(fis);
            this.url = dis.readUTF();
            // Only a record for the same URL is used. For another URL, this.url is set back to the
            // requested one and no lengths or pieces are read.
            if (url.equals(this.url)) {
                int count = dis.readInt();
                this.downloadedLength = dis.readLong();
                this.totalLength = dis.readLong();
                if (this.pieces != null) {
                    this.pieces.clear();
                }

                this.pieces = new SparseArray();

                for (int i = 0; i < count; ++i) {
                    PieceInfo piece = new PieceInfo();
                    piece.start = dis.readLong();
                    piece.end = dis.readLong();
                    // Indexes follow the saved order, which matches the keys that getPiece and
                    // addProgress use.
                    piece.index = i;
                    this.pieces.append(i, piece);
                }

                return true;
            }

            this.url = url;
            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            // The file is deleted and every field read from it is reset, so the caller starts a
            // fresh layout.
            this.deleteRecord();
            this.downloadedLength = 0l;
            this.totalLength = 0l;
            this.pieces = null;
            return false;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }

        }

        return result;
    }

    /**
     * append is meant for keys added in increasing order, which is how initPieces supplies them.
     */
    void addPiece(long offset, long end, int threadId) {
        if (this.pieces == null) {
            this.pieces = new SparseArray();
        }

        PieceInfo piece = new PieceInfo();
        piece.start = offset;
        piece.end = end;
        piece.index = threadId;
        this.pieces.append(threadId, piece);
    }
}
