/*
 * Lets a view choose which globally configured IP ranges apply to the test being created, and
 * stores the choice in the test's properties as a ';'-separated list of range names. init loads
 * the global "ipRanges" setting through the edit service and preselects every configured range
 * whose name is already listed in the test's ipRange string. getIpRanges parses that setting again
 * on each call. addIpRanges merges the current selection back into the test's string.
 */
package beans;

import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.edit.restclient.EditService;
import at.letto.tools.Cmd;
import at.letto.tools.rest.DtoAndMsg;

import beans.ip.IpRange;
import beans.login.LoginEdit;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

@Data
@EqualsAndHashCode(callSuper = true)
@Named("ipRange")
@ViewScoped
public class IpRangeBean extends EditBase implements Serializable {

    /**
     * Raw global setting: entries separated by ';', each split at ':' into the two IpRange
     * constructor arguments. It stays empty until init has loaded it.
     */
    private String ipRangesConfiguration = "";

    private static final long serialVersionUID = -1L;

    @Inject
    private CreateActivityBean createActivity;

    @Inject
    private LoginEdit login;

    /**
     * Stays null when init finds no test or no test properties, which turns addIpRanges into a
     * no-op.
     */
    private List<IpRange> selectedIpRanges;

    @Override
    @PostConstruct
    public void init() {
        EditService editService = config.getMicroServiceConfiguration().getEditService();
        ipRangesConfiguration = DtoAndMsg.get(editService.conf.loadGlobal("ipRanges",String.class,login.getLoginToken()));
        TestInhaltDto test = createActivity.getTest();
        if(test == null || test.getTestEigenschaften() == null) return;
        TestEigenschaftsDto eig = test.getTestEigenschaften();
        String range = eig.getIpRange() != null ? eig.getIpRange() : "";
        List<String> defined = Arrays.stream(range.split(";")).toList();
        // Names in the test string that are not configured drop out of the selection. Example:
        // string "A;X" with configured ranges A and B selects only A.
        selectedIpRanges = getIpRanges().stream().filter(r -> defined.contains(r.getName())).collect(Collectors.toList());
    }

    public List<IpRange> getIpRanges() {
        if(Cmd.isEmpty(ipRangesConfiguration))
            return new Vector<>();
        return Arrays.stream(ipRangesConfiguration.split(";")).map( (ip -> new IpRange(ip.split(":")[0],ip.split(":")[1])))
                .collect(Collectors.toList());
    }

    public void addIpRanges() {
        TestInhaltDto test = createActivity.getTest();
        if(test == null || test.getTestEigenschaften() == null) return;
        String range = test.getTestEigenschaften().getIpRange();
        if(range == null) range = "";
        if (selectedIpRanges == null) return;
        // Names of configured ranges that are not selected. Only these are stripped from the
        // stored string, so unknown names written by other means survive.
        List<String> notSelRanges = getIpRanges().stream().map(r -> r.getName()).collect(Collectors.toCollection(Vector::new));
        notSelRanges.removeAll(selectedIpRanges.stream().map(r -> r.getName()).toList());
        // Example: stored "A;B;X", configured A, B and C, selection [C]. notSelRanges is [A,B], so
        // the string becomes "X", and the loop then appends C to give "X;C".
        range = Arrays.stream(range.split(";")).filter(x -> !notSelRanges.contains(x)).collect(Collectors.joining(";"));
        for (IpRange selectedIpRange : selectedIpRanges) {
            // Skips names already present so that repeated calls do not duplicate entries.
            if (Arrays.asList(range.split(";")).contains(selectedIpRange.getName()))
                continue;
            if (range.length() > 0)
                range += ";";
            range += selectedIpRange.getName();
        }
        test.getTestEigenschaften().setIpRange(range);
    }

}
