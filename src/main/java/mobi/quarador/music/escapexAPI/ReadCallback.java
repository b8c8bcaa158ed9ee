package mobi.quarador.music.escapexAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ReadCallback implements Callback<String> {
  // The result of the read report is ignored.
  @Override
  public void onResponse(Call<String> call, Response<String> response) {
  }

  @Override
  public void onFailure(Call<String> call, Throwable t) {
  }
}
