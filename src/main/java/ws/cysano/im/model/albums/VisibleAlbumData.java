package ws.cysano.im.model.albums;

public class VisibleAlbumData {
}
