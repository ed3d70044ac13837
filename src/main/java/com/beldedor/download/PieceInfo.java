/*
 * Holds one piece's byte range: start moves forward as bytes are written, and end is inclusive and
 * stays fixed.
 */
package com.beldedor.download;

public class PieceInfo {
    public long start; // 当前下载位置
    public long end;
    public int index; // 顺序号
}
