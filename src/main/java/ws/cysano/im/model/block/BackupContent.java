package ws.cysano.im.model.block;

public class BackupContent {
}
