package com.lorvador.http;

/**
 * <APILIB label="Observation">
 *	<DESCRIPTION>観察設定が使用する pojo</DESCRIPTION>
 *	<IMPORTANCE>2</IMPORTANCE>
 * </APILIB>
 *
 */
public class Observation
{
    /**
     * The short constructor sets ModeId 0, LevelInput -1 and an empty LevelUnit.
     */
    private int     ModeId  ;
    private String  Name    ;
    private int     Id      ;
    private int     LevelInput   ;
    private String  LevelUnit    ;

    /**
     * 必須情報構築用インスタンスの生成
     * @param id 観察種類一括ID
     * @param name 観察名前
     */
    public Observation( int id, String name ) {
        this.Id = id ;
        this.ModeId = 0 ;
        this.Name = name ;
        this.LevelInput = -1 ;
        this.LevelUnit = "" ;
    }

    /**
     * 全情報構築用インスタンスの生成
     * @param id 観察種類一括ID
     * @param name 観察名前
     * @param modeId 観察種類単独ID
     * @param input 観察での入力回数
     * @param unit 回数の単位名
     */
    public Observation(
        int id, String name, int modeId, int input, String unit
    ) {
        // All values are stored exactly as given, with no range check.
        this.Id = id ;
        this.ModeId = modeId ;
        this.Name = name ;
        this.LevelInput = input ;
        this.LevelUnit = unit ;
    }

    /**
     * 観察名前を取得する
     * @return 観察名前
     */
    public String getName() {
        return this.Name ;
    }

    /**
     * 観察種類単独ID を取得する
     * @return 観察種類単独ID
     */
    public int getModeId() {
        return this.ModeId ;
    }

    /**
     * 観察種類一括ID を取得する
     * @return 観察種類一括ID
     */
    public int getId() {
        return this.Id ;
    }

    /**
     * 観察データの個数を取得する
     * @return 観察での入力回数
     */
    public int getLevelInput() {
        return LevelInput ;
    }

    /**
     * 観察データの個数単位を取得する
     * @return 回数の単位名
     */
    public String getLevelUnit() {
        return LevelUnit ;
    }
}
