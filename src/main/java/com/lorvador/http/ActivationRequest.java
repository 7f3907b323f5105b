package com.lorvador.http;

/**
 * <APILIB label="ActivationRequest">
 *	<DESCRIPTION>サーバへ機器登録を申請する用</DESCRIPTION>
 *	<IMPORTANCE>3</IMPORTANCE>
 * </APILIB>
 */
public class ActivationRequest
{
    /**
     * Stays null with the user name and password constructor, and is empty with the no-argument
     * constructor.
     */
    private String  terminal_key    ;
    private String  userName        ;
    /**
     * Held as given; it is URL-encoded only when posted.
     */
    private String  passWord        ;
    private boolean mHasGroupId     ;

    /**
     * インスタンス生成
     * @param userName ユーザ名
     * @param passWord	アカウントでログインするための暗号化されていないパスワード
     */
    public ActivationRequest(
        String userName, String passWord
    ) {
        this.userName   = userName  ;
        this.passWord   = passWord  ;
        this.mHasGroupId = false    ;
    }

    /**
     * An empty user name makes BumpActivateAPI.activate post no credentials at all.
     */
    public ActivationRequest() {
        this.userName       = ""    ;
        this.passWord       = ""    ;
        this.terminal_key   = ""    ;
        this.mHasGroupId    = false ;
    }

    /**
     * 受け取ったterminal_key を設定する
     * @param terminal_key 受け取ったterminal_key
     */
    public void setTerminalKey(
        String terminal_key
    ) {
        this.terminal_key = terminal_key ;
    }

    /**
     * 設定してあるterminal_key を取得する
     * @return 設定してあるterminal_key
     */
    public String getTerminalKey() {
        return terminal_key ;
    }

    /**
     * 受け取ったhas_group_idを設定する
     * @param has_group_id 受け取ったhas_group_id
     */
    public void setHasGroupId(
        boolean has_group_id
    ) {
        mHasGroupId = has_group_id ;
    }

    /**
     * 設定してあるグループの有無を取得
     * @return 設定してあるグループの有無
     */
    public boolean hasGroupId() {
        return mHasGroupId ;
    }

    /**
     * 設定してあるユーザ名を取得
     * @return ユーザ名
     */
    public String getUserName() {
        return userName ;
    }
    /**
     * 設定してある暗号化されていないパスワードを取得
     * @return 暗号化されてないパスワード
     */
    public String getPassWord() {
        return passWord ;
    }
}
