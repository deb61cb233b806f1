package com.renratro.android.sync.service.http;

import com.renratro.android.sync.domain.ApplicationFlow;
import com.renratro.android.sync.domain.ApplicationForm;
import com.renratro.android.sync.domain.ApplicationInput;
import com.renratro.android.sync.domain.ApplicationScreen;
import com.renratro.android.sync.domain.ApplicationTransition;
import com.renratro.android.sync.exception.AppFlowDownloadException;

import java.io.IOException;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the server response for an application flow, reporting server errors
 * through the returned application flow item.
 */
public class AppFlowDownloadResponseHandler implements ResponseHandler<ApplicationFlow>
{

    /**
     * Logger
     */
    private static final Logger s_logger = LoggerFactory.getLogger( AppFlowDownloadResponseHandler.class );

    /**
     * @see org.apache.http.client.ResponseHandler#handleResponse(org.apache.http.HttpResponse)
     */
    public ApplicationFlow handleResponse( HttpResponse httpResponse ) throws ClientProtocolException, IOException
    {
        // Parser and state errors become ClientProtocolException. A server-reported error is not
        // thrown: it is logged and returned in f_exception on an otherwise empty flow, so callers
        // must check that field.
        ApplicationFlow retVal;
        try
        {
            retVal = _handleResponse( httpResponse );
        }
        catch ( XmlPullParserException e )
        {
            throw new ClientProtocolException( e );
        }
        catch ( IllegalStateException e )
        {
            throw new ClientProtocolException( e );
        }
        catch ( AppFlowDownloadException e )
        {
            s_logger.error( "Failed to download appflow", e );
            retVal = new ApplicationFlow();
            retVal.f_exception = e;
        }
        return retVal;
    }

    /**
     * Walks the document strictly in order. Each require throws XmlPullParserException when the
     * current event is not the named start or end tag, so extra or reordered elements abort the
     * whole parse.
     */
    private ApplicationFlow _handleResponse( HttpResponse httpResponse ) throws XmlPullParserException,
            IllegalStateException, IOException, AppFlowDownloadException
    {
        // We're going to process some XML
        XmlPullParser parser;
        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        // A null encoding lets the parser detect it from the document.
        parser.setInput( httpResponse.getEntity().getContent(), null );

        // Go down one
        parser.nextTag();

        // If this is a processing tag, ignore it, it means the server
        // is processing and this content is useless to us
        while ( parser.getName().equals( "processing" ) )
        {
            // Each processing element must be empty; anything inside it fails the end-tag check.
            parser.require( XmlPullParser.START_TAG, null, "processing" );
            parser.nextTag();
            parser.require( XmlPullParser.END_TAG, null, "processing" );
            parser.nextTag();
        }

        parser.require( XmlPullParser.START_TAG, null, "asyncml" );
        parser.nextTag();

        // Did the server report an error?
        if ( parser.getName().equals( "error" ) )
        {
            String errorMessage = parser.getAttributeValue( null, "message" );
            // A missing message attribute yields null for both message arguments.
            throw new AppFlowDownloadException( errorMessage, "2", errorMessage );
        }

        parser.require( XmlPullParser.START_TAG, null, "response" );
        parser.nextTag();
        parser.require( XmlPullParser.START_TAG, null, "application-flow" );

        // Read the flow attributes, then go down one into the first application-screen
        ApplicationFlow retVal = new ApplicationFlow();
        // Screens go straight into the flow's own list, in document order.
        List<ApplicationScreen> screens = retVal.getScreens();
        retVal.setAppFlowDescription( parser.getAttributeValue( null, "description" ) );
        retVal.setAppFlowName( parser.getAttributeValue( null, "name" ) );
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric value.
        // handleResponse does not catch it, so it reaches the caller unwrapped.
        retVal.setStartScreenId( Integer.parseInt( parser.getAttributeValue( null, "start-screen-id" ) ) );
        parser.nextTag();
        // The loop stops at the first tag not named application-screen, which must then be the
        // flow's end tag.
        while ( parser.getName().equals( "application-screen" ) )
        {
            // We now have an application-screen
            parser.require( XmlPullParser.START_TAG, null, "application-screen" );
            ApplicationScreen appScreen = new ApplicationScreen();
            appScreen.setBody( parser.getAttributeValue( null, "body" ) );
            // Same parseInt rule as start-screen-id.
            appScreen.setId( Integer.parseInt( parser.getAttributeValue( null, "id" ) ) );
            appScreen.setTitle( parser.getAttributeValue( null, "title" ) );

            // Move on. We should *either* have an application-form or
            // application-transition next
            parser.nextTag();
            // Forms and transitions may come in any order and number; each form found is handed to
            // setForm.
            while ( parser.getName().equals( "application-form" ) || parser.getName().equals( "application-transition" ) )
            {
                // Form or transition?
                if ( parser.getName().equals( "application-form" ) )
                {
                    // An application form
                    parser.require( XmlPullParser.START_TAG, null, "application-form" );
                    ApplicationForm appForm = new ApplicationForm();
                    appForm.setId( Integer.parseInt( parser.getAttributeValue( null, "id" ) ) );

                    // Move to the first application-input
                    parser.nextTag();
                    while ( parser.getName().equals( "application-input" ) )
                    {
                        // We now have an application-input
                        parser.require( XmlPullParser.START_TAG, null, "application-input" );
                        String prompt = parser.getAttributeValue( null, "prompt" );
                        int id = Integer.parseInt( parser.getAttributeValue( null, "id" ) );
                        // Boolean.parseBoolean gives false for a missing attribute or any value
                        // other than true, ignoring case.
                        boolean allowLetters = Boolean.parseBoolean( parser.getAttributeValue( null, "allow-letters" ) );
                        boolean allowWhitespace = Boolean
                                .parseBoolean( parser.getAttributeValue( null, "allow-whitespace" ) );
                        ApplicationInput appInput = new ApplicationInput( prompt, id );
                        appInput.setAllowLetters( allowLetters );
                        appInput.setAllowWhitespace( allowWhitespace );

                        // Move to the first valid-response
                        parser.nextTag();
                        while ( parser.getName().equals( "valid-response" ) )
                        {
                            parser.require( XmlPullParser.START_TAG, null, "valid-response" );

                            // Add it
                            appInput.addValidResponse( parser.nextText() );

                            // Next
                            // nextText leaves the parser on the end tag, and throws if
                            // valid-response holds a child element.
                            parser.require( XmlPullParser.END_TAG, null, "valid-response" );
                            parser.nextTag();
                        }

                        // Add the input and we're done
                        appForm.addInput( appInput );

                        // Move to the next application-input, if there is one
                        parser.require( XmlPullParser.END_TAG, null, "application-input" );
                        parser.nextTag();
                    }

                    // We have a form now
                    appScreen.setForm( appForm );

                    // Make sure we are at the end of the form
                    parser.require( XmlPullParser.END_TAG, null, "application-form" );

                }
                else if ( parser.getName().equals( "application-transition" ) )
                {
                    parser.require( XmlPullParser.START_TAG, null, "application-transition" );
                    String description = parser.getAttributeValue( null, "description" );
                    boolean isForward = Boolean.parseBoolean( parser.getAttributeValue( null, "forward" ) );
                    String transition = parser.getAttributeValue( null, "transition" );

                    // Add it
                    appScreen.addTransition( new ApplicationTransition( description, isForward, transition ) );

                    // Move to the end of the transition
                    parser.nextTag();
                    // A transition must be empty; a child element would fail this end-tag check.
                    parser.require( XmlPullParser.END_TAG, null, "application-transition" );

                }

                // Always go next
                parser.nextTag();
            }

            // If this is a screen - now close it out
            parser.require( XmlPullParser.END_TAG, null, "application-screen" );

            // Add it
            screens.add( appScreen );

            // Go to the next screen (if any)
            parser.nextTag();
        }

        parser.require( XmlPullParser.END_TAG, null, "application-flow" );
        parser.nextTag();
        parser.require( XmlPullParser.END_TAG, null, "response" );
        parser.nextTag();
        // Anything after the closing asyncml tag is never read.
        parser.require( XmlPullParser.END_TAG, null, "asyncml" );
        return retVal;
    }

}
