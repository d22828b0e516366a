/*
 * Describes one multipart POST to the avatar endpoint for the HTTP layer. getHeaders adds Basic
 * authorization, and getRequestBody sends the account login and password, the requestType name and
 * any avatar data. getActionResponse wraps the raw reply as an OK result.
 */
package unique.packagename.features.avatar;

import android.content.Context;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import app.settings.callbacks.AppSettings;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class AvatarAction implements IHttpAction {
    /**
     * Optional payload; when null, the av part is left out of the body.
     */
    public String avatarData;

    public enum TYPE {
        add, del, get, check;
    }

    /**
     * The constructor does not set this; getRequestBody calls its name(), so it must be assigned
     * before the body is built.
     */
    public TYPE requestType;
    

    public AvatarAction(String actionData, Context context) {
        avatarData = actionData;

    }

    @Override
    public Map<String, String> getHeaders(Context context) {

        Map<String, String> headers = new HashMap<>();
        // The fixed credential pair is Base64-encoded with NO_WRAP so that no line break ends up
        // inside the header value.
        headers.put("Authorization", "Basic " + Base64.encodeToString("AVATAR_USER:AVATAR_PASSWORD".getBytes(), Base64.NO_WRAP));

        return headers;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public HttpEntity getRequestBody() {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        AppSettings account = (AppSettings) VippieApplication.getAccount();
        entityBuilder.addTextBody("l", account.getLogin());
        entityBuilder.addTextBody("p", account.getPassword());
        entityBuilder.addTextBody("a", requestType.name());
        if (avatarData != null) {
            entityBuilder.addTextBody("av", avatarData);
        }
        return entityBuilder.build();
    }

    @Override
    public String getUrl() {
        return VippieApplication.getDataManager().buildUrl("/avatar.ashx");


    }

    @Override
    public HttpActionResponse getActionResponse(String result, Map<String, String> headers) {
        // Every reply is reported as OK, with the raw response text as the only element; the
        // response headers are not read.
        return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{result});
    }

}
