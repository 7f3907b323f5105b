package com.lorvador.excepion;

/**
 * <APILIB label="DataNotFoundException">
 *	<DESCRIPTION>
 *		取得対象データ(ファイル などの存在を期待し
 *		その上で、存在していない事を検出した際に送出する)
 *	</DESCRIPTION>
 *	<IMPORTANCE>3</IMPORTANCE>
 * </APILIB>
 *
 */
public class DataNotFoundException extends Exception
{
    /**
     * Fixed serialization version; change it only if the serialized form changes.
     */
    private static final long serialVersionUID = 1L ;
}
