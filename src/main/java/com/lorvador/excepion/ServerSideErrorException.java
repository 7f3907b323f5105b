/*
 * Fixed-message exception that BumpHttpClient reports to its error callback when a reply's status
 * is not 200.
 */
package com.lorvador.excepion;

/**
 * <APILIB label="ServerSideErrorException">
 *	<DESCRIPTION>サーバサイドのエラーを表す例外</DESCRIPTION>
 *	<IMPORTANCE>4</IMPORTANCE>
 * </APILIB>
 *
 */
public class ServerSideErrorException extends Exception
{
    private static final long serialVersionUID = 1L ;

    public ServerSideErrorException()
    {
        super( "Server Side Error" ) ;
    }
}
