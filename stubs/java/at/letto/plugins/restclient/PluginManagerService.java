// Stand-in for the outside REST client at.letto.plugins.restclient.PluginManagerService (not available here): works in-process.
package at.letto.plugins.restclient;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import at.letto.globalinterfaces.ImageService;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.plugins.dto.PluginDto;
import at.letto.plugins.dto.PluginGeneralInfo;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.tools.dto.ImageBase64Dto;
import at.letto.tools.dto.ImageInfoDto;

/** The plugin server: knows the plugin types and draws a plugin's image from its configuration and the question's values. */
public class PluginManagerService implements Serializable {

    /** The plugin types available here. */
    private static final List<String> TYPES = List.of("Dsr");

    public List<String> getPluginList() { return new ArrayList<>(TYPES); }

    public PluginConnectionService getPluginConnectionService(String typ) { return new PluginConnectionService(); }

    /** A known type is a math plugin using all variable sets; any other type uses none. */
    public PluginGeneralInfo getPluginGeneralInfo(String typ) {
        boolean known = TYPES.contains(typ);
        return new PluginGeneralInfo(typ, "1.0", known, known, known, known, known);
    }

    /** The plugin as HTML with its image; the image is also stored in the image service. */
    public PluginDto loadPluginDto(ImageService imageService, String typ, String name, String config, String par, PluginQuestionDto q, int n) {
        ImageBase64Dto img = getImage(imageService, typ, name, config, par, q);
        String stored = imageService.saveBase64Image(img.getBase64Image(), "png");
        String html = "<img src=\"data:image/png;base64," + img.getBase64Image() + "\" alt=\"" + img.getImageInfoDto().getAlternate() + "\">";
        return new PluginDto(typ, name, config, html, stored, true, false);
    }

    /** A PNG listing the plugin, the parameter and each configured dataset with its value in the question's dataset. */
    public ImageBase64Dto getImage(ImageService imageService, String typ, String name, String config, String par, PluginQuestionDto q) {
        List<String> lines = new ArrayList<>();
        lines.add(typ + " " + name + (par == null || par.isEmpty() ? "" : " (" + par + ")"));
        Matcher m = PluginConnectionService.DATASET.matcher(config == null ? "" : config);
        while (m.find()) {
            CalcErgebnis v = q == null || q.getVars() == null ? null : q.getVars().get(m.group(1));
            lines.add(m.group(1) + " = " + (v == null ? m.group(2) : v.toString()) + " " + m.group(3).trim());
        }
        BufferedImage img = new BufferedImage(400, 30 + 22 * lines.size(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        for (int i = 0; i < lines.size(); i++) g.drawString(lines.get(i), 10, 25 + 22 * i);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (Exception e) { throw new IllegalStateException(e); }
        return new ImageBase64Dto(Base64.getEncoder().encodeToString(out.toByteArray()), new ImageInfoDto(50, lines.get(0)));
    }
}
