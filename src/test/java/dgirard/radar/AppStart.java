package dgirard.radar;

import android.graphics.Bitmap;
import android.view.View;

import com.jalvanex.abeauto.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test suite): opens the app as a user does, prints
 * the screen's visible text and writes a picture of it to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		HomeActivity home = launch();
		await("the saved account to be read", () -> home.findViewById(R.id.start_stop_imageview).isEnabled());
		View screen = home.getWindow().getDecorView();
		System.out.println("---- screen ----\n" + visibleText(screen) + "----------------");
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
	}
}
