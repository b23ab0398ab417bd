package com.syririo.karaokegallery.model;

import java.util.ArrayList;

public class SongSearch {
    public ArrayList<Song> rstArray;

    public int totalCount;  // 총 카운트 개수
    public int curCount;    // 현재 카운트 수
    public int number;      // 읽어올 갯수
    public int index;       // 읽어오기 시작할 index
}
