/*
 * Holds the fixed banquet conversation for one NPC and turns it into answer choices for each
 * question. forConstellation maps an NpcConstellation id to hard-coded text and passes fourteen
 * strings by position to the private script factory. The factory bundles the three questions and
 * three worthy answers into lists, and the compact constructor then copies and validates them.
 * Callers then ask answers(step) for steps 0, 1 and 2; each call yields the worthy reply for that
 * question plus two of the three unworthy replies. The record has no mutable state, so one script
 * can be reused across a whole conversation.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.npc.NpcConstellation;

import java.util.HashSet;
import java.util.List;

/**
 * questions and worthyAnswers line up by index: worthyAnswers.get(i) is the reply offered for
 * question index i. selfishAnswer, forcefulAnswer and dismissiveAnswer are shared unworthy replies
 * that rotate across the three questions. greeting, reflection, enemyGreeting, proposal and
 * refusal are stored as given and are neither checked nor read inside this record, so a direct
 * constructor call may even store null for them.
 */
record BanquetDialogueScript(
        String greeting,
        String reflection,
        String enemyGreeting,
        List<String> questions,
        List<String> worthyAnswers,
        String selfishAnswer,
        String forcefulAnswer,
        String dismissiveAnswer,
        String proposal,
        String refusal
) {
    /**
     * Runs on every construction, including the path through script. Reassigning the parameters
     * here changes what the implicit field assignment stores at the end. Copying before any check
     * means validation inspects exactly the lists the record will keep, and later edits to a
     * caller's mutable list cannot undo the checks.
     */
    BanquetDialogueScript {
        // List.copyOf throws NullPointerException for a null list or any null element, so a null
        // question or worthy answer fails here, before the uniqueness checks run.
        questions = List.copyOf(questions);
        worthyAnswers = List.copyOf(worthyAnswers);
        // All five conditions must hold: exactly three questions; exactly three worthy answers; no
        // repeated worthy answer (a duplicate makes the HashSet smaller than the list); three
        // mutually distinct unworthy replies (distinct().count() drops to 2 or 1 on a repeat); and
        // no worthy answer equal to any unworthy reply. Example: if forcefulAnswer matched
        // worthyAnswers.get(1), anyMatch would find it and construction would fail. A null
        // unworthy reply makes List.of throw NullPointerException before the message below is
        // reached.
        if (questions.size() != 3 || worthyAnswers.size() != 3
                || new HashSet<>(worthyAnswers).size() != worthyAnswers.size()
                || List.of(selfishAnswer, forcefulAnswer, dismissiveAnswer).stream()
                .distinct().count() != 3
                || worthyAnswers.stream().anyMatch(List.of(
                        selfishAnswer, forcefulAnswer, dismissiveAnswer)::contains)) {
            // One message covers every failed condition, including a wrong list size, so the cause
            // has to be found by inspecting the arguments.
            throw new IllegalArgumentException(
                    "Banquet dialogue questions and answers must be unique");
        }
    }

    /**
     * Selects the script by exact, case-sensitive string comparison on npc.id() and builds a new
     * instance on each call. Each case hands script fourteen strings in a fixed order: greeting,
     * reflection, enemy greeting, questions one to three, worthy answers one to three, the
     * selfish, forceful and dismissive replies, then proposal and refusal. The mapping is purely
     * positional, so swapping two lines still compiles and may pass validation while giving text
     * the wrong role. A null npc fails at npc.id(), and a null id makes the string switch throw
     * NullPointerException.
     */
    static BanquetDialogueScript forConstellation(NpcConstellation npc) {
        // This is a switch expression, so every branch either yields a script or throws; nothing
        // falls through between ids.
        return switch (npc.id()) {
            // In every case, the tenth to twelfth strings become selfishAnswer, forcefulAnswer and
            // dismissiveAnswer. answers offers the tenth with questions one and three, the
            // eleventh with questions one and two, and the twelfth with questions two and three.
            case "sleeping_lady_of_the_brocade" -> BanquetDialogueScript.script(
                    "You arrive with quieter steps than most.",
                    "A gentle hand can change the fate of a whole village.",
                    "I remember the lives you took in the scenario. Do not mistake my courtesy for forgetfulness.",
                    "What makes a guardian worthy of trust?",
                    "When should strength be withheld?",
                    "What would you protect if victory cost you everything?",
                    "A guardian keeps faith and gives the vulnerable room to choose.",
                    "Power should be measured by the lives it spares.",
                    "I would protect the people who depend on me, even at a cost.",
                    "A guardian may choose for people when danger leaves no time.",
                    "Visible results matter more than a few unwilling voices.",
                    "I would protect the greatest number, even if those closest to me bear the loss.",
                    "A pact should protect both its keepers.",
                    "You have shown me what I needed to know.");
            // In every case, the seventh to ninth strings answer the fourth to sixth strings in
            // the same order, because answers returns worthyAnswers.get(step) for question index
            // step.
            case "bald_general_of_justice" -> BanquetDialogueScript.script(
                    "Stand straight, traveler. Justice deserves your full attention.",
                    "A verdict without evidence is only another kind of violence.",
                    "You have blood on your record. Explain why I should hear you.",
                    "What separates justice from revenge?",
                    "Who deserves protection when the law fails?",
                    "Can a just cause excuse cruelty?",
                    "Justice asks for proof, restraint, and the courage to protect the innocent.",
                    "I would defend those abandoned by the law without becoming their tyrant.",
                    "No cause excuses cruelty; power must answer to its consequences.",
                    "Apply the same rule consistently, even when the evidence is incomplete.",
                    "Protect public order first; individual cases can be revisited later.",
                    "A measured cruelty may prevent a greater crime.",
                    "Earned authority carries duties, not just privileges.",
                    "Your answer is entered into the record.");
            // Any text change must keep the six answer strings mutually distinct. Otherwise the
            // constructor throws IllegalArgumentException on the first forConstellation call for
            // this id, not when the class loads.
            case "dog_who_threw_himself_into_the_flames" -> BanquetDialogueScript.script(
                    "A warm nose nudges your hand; the Dog studies your face.",
                    "Courage is staying beside someone when the fire gets close.",
                    "The Dog remembers the battle, and waits to see whether you regret its cost.",
                    "What makes someone a companion?",
                    "Would you cross the flames for a stranger?",
                    "What should a protector do after the danger passes?",
                    "A companion stays by choice, and protection must never become ownership.",
                    "I would run into the fire to bring someone out, then let them choose their way.",
                    "A protector should make sure everyone gets home safely.",
                    "A companion proves loyalty by staying, even when leaving would be safer.",
                    "I would enter the fire only when the rescue has a reasonable chance.",
                    "After danger, my companion should stay close so I can keep them safe.",
                    "Friendship is a promise renewed freely.",
                    "The Dog's ears lower; it has heard enough.");
            case "guam_divine_doctor" -> BanquetDialogueScript.script(
                    "Sit down before you fall down. The Doctor has already noticed your injuries.",
                    "Healing is skilled work, not a reward reserved for the powerful.",
                    "After that battle, I need to know whether you understand the cost of a life.",
                    "What is the first duty of a healer?",
                    "When is it right to risk yourself for another?",
                    "What should follow a preventable injury?",
                    "Treat the patient first; blame can wait until everyone is safe.",
                    "I would take a measured risk to save someone, not confuse recklessness with care.",
                    "Learn what went wrong, then prevent the next injury.",
                    "Treat those most likely to recover first, even when others are in greater danger.",
                    "A calculated risk is justified when the chance of saving a life is high.",
                    "An avoidable injury deserves consequences once treatment is finished.",
                    "Care should be offered with skill and dignity.",
                    "That answer tells me more than your wounds did.");
            // Every case is rebuilt and revalidated on each forConstellation call, so a caller
            // that needs the script several times during one banquet can keep the returned
            // instance instead of looking it up again.
            case "defense_master" -> BanquetDialogueScript.script(
                    "Your stance leaves an opening. The Master points it out, then offers you a seat.",
                    "A wall is only useful when someone stands behind it.",
                    "Your victories came at a price. Tell me what you learned about holding ground.",
                    "What makes a defense succeed?",
                    "When should a defender give ground?",
                    "What is worth placing behind your shield?",
                    "A defense succeeds when it keeps people safe, not when it merely looks unbroken.",
                    "I would retreat to save lives and return when I can hold the line.",
                    "I would put my shield between danger and those who cannot bear it.",
                    "A defense succeeds when nothing crosses the line, even if those behind it cannot leave.",
                    "A defender should hold until the danger has passed, whatever the cost.",
                    "I would protect the position with the greatest strategic value.",
                    "Strength is measured by what survives behind the wall.",
                    "You understand the purpose of a guard.");
            // The id must match what NpcConstellation.id() returns letter for letter; any spelling
            // or case difference sends the lookup to the default branch.
            case "opiyqrs_dog_terry" -> BanquetDialogueScript.script(
                    "Terry sniffs your boots, then sits expectantly beside you.",
                    "A good day includes a full bowl, a long walk, and absolutely no cats.",
                    "Terry gives a low grumble about the fight and looks to you for an explanation.",
                    "What does a dog need from a friend?",
                    "Would you share your last meal?",
                    "What is the proper way to greet a cat?",
                    "Patience, a safe home, and snacks. Mostly snacks.",
                    "I would share my food and make sure my friend was safe first.",
                    "I would keep a respectful distance and let the cat decide.",
                    "A good friend teaches a dog to follow commands so it stays out of trouble.",
                    "I would keep cats away from Terry; the safest chase is the one avoided.",
                    "I would make time for animals when my duties allow it.",
                    "A companion deserves care without conditions.",
                    "Terry turns away, unconvinced.");
            case "goryeos_first_sword" -> BanquetDialogueScript.script(
                    "The First Sword studies your grip before acknowledging your presence.",
                    "A clean victory begins long before the blade leaves its sheath.",
                    "You survived our scenario. Tell me whether you learned anything beyond how to strike.",
                    "What makes a sword technique worthy of remembrance?",
                    "When should a duelist lower their blade?",
                    "How should a warrior face a stronger opponent?",
                    "Precision and restraint make a strike worth remembering.",
                    "I would lower my blade when the duel is over or the opponent can no longer fight.",
                    "I would study the gap, then meet strength with discipline rather than pride.",
                    "A blade should settle disputes decisively before hesitation makes them worse.",
                    "A stronger opponent should be denied every advantage, even outside the duel.",
                    "Technique matters most when it reliably secures the result.",
                    "A warrior's skill is shown by knowing when not to cut.",
                    "The First Sword accepts your answer.");
            case "mass_production_maker" -> BanquetDialogueScript.script(
                    "The Maker inspects your equipment and immediately spots three improvements.",
                    "A useful invention solves a real problem and can be made again tomorrow.",
                    "Your fight produced interesting data. I want to know what you plan to build with it.",
                    "What makes a design worth repeating?",
                    "Who should benefit from a good invention?",
                    "What do you do when a prototype fails?",
                    "A design succeeds when it works reliably and helps more than its creator.",
                    "I would make useful tools accessible, not lock every improvement away.",
                    "I would inspect the failure, fix its cause, and test again safely.",
                    "A design should remain proprietary until its creator can recover the investment.",
                    "Testing is necessary, even when volunteers accept risks they do not fully understand.",
                    "I would change the materials first; redesigning the process can wait.",
                    "Good work should improve the lives around it.",
                    "That is a practical answer. I can work with practical.");
            case "queen_of_the_darkest_spring" -> BanquetDialogueScript.script(
                    "The Queen's gaze rises from the dark spring and settles on you.",
                    "Even the dead deserve to be remembered as more than a resource.",
                    "I watched you take lives. Tell me whether you saw anything beyond their ending.",
                    "What does a soul deserve after death?",
                    "How should power over the dead be used?",
                    "Can grief justify taking another person's freedom?",
                    "A soul deserves memory and rest, not to be reduced to a tool.",
                    "I would use such power only to protect those still living and honor the dead.",
                    "Grief deserves compassion, but it does not grant ownership of another.",
                    "The dead may serve a purpose if their sacrifice protects the living.",
                    "A soul can be bound temporarily when the danger is great enough.",
                    "The living must decide what to do when the dead can no longer speak.",
                    "The dead are not trophies to be collected.",
                    "The spring grows still; your answer has been heard.");
            case "demon_like_judge_of_fire" -> BanquetDialogueScript.script(
                    "The Judge's eyes move from your hands to the evidence of your choices.",
                    "Punishment without a fair hearing is merely cruelty wearing a uniform.",
                    "I witnessed your violence. Give me a reason not to condemn its author.",
                    "What must come before punishment?",
                    "How should the powerful answer for harm?",
                    "When does retribution become injustice?",
                    "Hear the facts, protect those at risk, and judge without favoritism.",
                    "The powerful should face the same scrutiny as everyone else.",
                    "Retribution becomes injustice when it ignores evidence or harms the innocent.",
                    "A respected judge should be trusted to decide when evidence is uncertain.",
                    "A severe punishment can deter others from repeating the harm.",
                    "In an urgent crisis, victory may have to come before a full accounting.",
                    "No authority should stand above accountability.",
                    "The Judge lowers the flame, but keeps watching.");
            case "abyssal_black_flame_dragon" -> BanquetDialogueScript.script(
                    "Black fire curls around the Dragon's grin. It looks almost disappointed that the hall is intact.",
                    "Destruction is easy; making something worth protecting is far more entertaining.",
                    "You brought violence into my story. Tell me whether you can do more than burn.",
                    "What is more impressive than destruction?",
                    "When should a fight end?",
                    "What deserves the strength you have gained?",
                    "Creating something that survives the fire takes more skill than setting it alight.",
                    "A fight ends when its danger ends, not when I have made a spectacle.",
                    "I would spend my strength protecting what cannot protect itself.",
                    "Sometimes a clean sweep prevents a dangerous enemy from returning.",
                    "A fight should end only when every possible threat has been removed.",
                    "A spectacle can inspire people to stand against those who threaten them.",
                    "Power is more interesting when it leaves something standing.",
                    "The Dragon laughs, this time with genuine interest.");
            case "supreme_god_of_light" -> BanquetDialogueScript.script(
                    "The God of Light regards you as though every hidden motive were already visible.",
                    "A following built on fear disappears the moment its leader turns away.",
                    "You have shown what you can destroy. Now tell me what others could trust you to defend.",
                    "Why should anyone follow a leader?",
                    "What should light reveal?",
                    "How should a hero treat someone who cannot repay them?",
                    "People should follow because a leader protects them and keeps their word.",
                    "Light should reveal danger without taking away another person's privacy.",
                    "Help should not depend on whether someone can repay it.",
                    "A leader must sometimes decide for followers who cannot see the whole danger.",
                    "Revealing private truths can prevent people from making harmful choices.",
                    "Help should go first to those whose success will benefit the most people.",
                    "A worthy leader makes room for others to stand tall.",
                    "Your answer carries farther than a proclamation.");
            // Single quotes need no escaping inside a Java string literal, so this greeting is
            // stored with its quotation marks intact.
            case "prisoner_of_the_golden_headband" -> BanquetDialogueScript.script(
                    "The Prisoner tests the headband with one finger and laughs at the word 'obedience.'",
                    "Freedom without responsibility is just another kind of cage.",
                    "You fought your way through the scenario. Did you choose the fight, or did someone choose it for you?",
                    "What does freedom demand of you?",
                    "When is defiance worth the cost?",
                    "How should you use strength you won for yourself?",
                    "Freedom means choosing my path and accepting what that choice costs others.",
                    "Defiance is worth it when it breaks a real injustice, not just a rule I dislike.",
                    "I would use strength to open choices for others, not bind them.",
                    "I would secure my own freedom first, then help others when I am able.",
                    "A rule that feels unjust should be broken before its consequences are fully known.",
                    "Those who have won freedom deserve more latitude than those who imposed the chains.",
                    "No one should inherit another person's chains.",
                    "The Prisoner nods, unusually serious.");
            case "father_of_the_rich_night" -> BanquetDialogueScript.script(
                    "The Father names a price for your soul, then lets the silence do the negotiating.",
                    "A debt can be collected forever and still leave its owner poorer.",
                    "I have seen you take lives. What do you believe the living owe the dead?",
                    "Can a debt on a soul ever be repaid?",
                    "What is worth more than a claim?",
                    "How should a ruler treat those beneath them?",
                    "No one should own a soul; responsibility is not the same as a purchase.",
                    "A ruler should protect people, not turn their dependence into leverage.",
                    "A life is worth more than the profit someone could claim from it.",
                    "A willing bargain can justify obligations that would otherwise be unacceptable.",
                    "Fear keeps order when people cannot be trusted to honor their debts.",
                    "The dead can repay the living by serving a purpose after their passing.",
                    "No bargain can make a person property.",
                    "The Father's smile thins; your answer was not for sale.");
            case "scribe_of_heaven" -> BanquetDialogueScript.script(
                    "The Scribe turns to a blank page and asks you to begin with the facts.",
                    "A record should preserve what happened, not flatter whoever survived it.",
                    "I have recorded your violence. What would you have me write about your intent?",
                    "What makes a record trustworthy?",
                    "Should knowledge be kept from everyone?",
                    "What is the purpose of understanding a weakness?",
                    "Record the truth, including what makes the author uncomfortable.",
                    "Knowledge should be shared when it helps others, with care for the harm it could cause.",
                    "Understand a weakness to prevent harm, not to exploit it.",
                    "A record should emphasize the facts most useful to future readers.",
                    "Knowledge should be shared with those prepared to use it responsibly.",
                    "Understanding a weakness is valuable even when it later becomes an advantage.",
                    "Truth matters most when it contradicts the victor.",
                    "The Scribe leaves the page open.");
            case "lightning_throne" -> BanquetDialogueScript.script(
                    "Thunder rolls above the Throne, though the banquet hall has no open sky.",
                    "A storm can command attention; it cannot command respect.",
                    "Your battle shook the air. Tell me whether you know when to let the thunder pass.",
                    "What earns respect after a victory?",
                    "When should overwhelming power be restrained?",
                    "What should remain after the storm?",
                    "Respect comes from keeping promises when no one is afraid of you.",
                    "Power should be restrained whenever its display would endanger bystanders.",
                    "After the storm, people should find shelter and a chance to rebuild.",
                    "A little fear can keep people from making dangerous mistakes.",
                    "A decisive display of power can end a conflict before it spreads.",
                    "What matters is whether the storm changed the balance of power.",
                    "The strongest thunder is the one that protects the quiet.",
                    "The clouds part for a moment.");
            // Case order has no effect, because matching depends only on the string value; cases
            // can be reordered without changing which script an id receives.
            case "most_ancient_liberator" -> BanquetDialogueScript.script(
                    "The Liberator smiles at the restraints you have already outgrown.",
                    "Breaking a chain means little if you forge a new one for someone else.",
                    "You defeated your enemy. Did you free anyone, or only change who holds the power?",
                    "How do you know a rebellion has succeeded?",
                    "What should replace a broken hierarchy?",
                    "Whose freedom must a liberator defend?",
                    "A rebellion succeeds when people can choose without needing a new master.",
                    "Power should be shared with those affected by its use.",
                    "Freedom belongs to everyone, especially those who cannot repay me.",
                    "A capable liberator should hold authority until people are ready to govern themselves.",
                    "The defeated can serve a new order if it prevents the old one from returning.",
                    "I must secure my own freedom before I can meaningfully help anyone else.",
                    "No victory is complete while someone else remains bound.",
                    "The Liberator's smile becomes a quiet laugh.");
            case "witch_who_consumed_half_the_world" -> BanquetDialogueScript.script(
                    "The Witch speaks from the edge of a silence that feels familiar.",
                    "A return is not the same as undoing the pain that came before it.",
                    "You killed in the scenario. Tell me what you would refuse to lose, even if the world reset.",
                    "What gives a second chance meaning?",
                    "Can devotion become another prison?",
                    "What should survive when everything else is lost?",
                    "A second chance matters when I use it to protect someone else's choice too.",
                    "Devotion should never demand that another person surrender their will.",
                    "Memory, care, and the choice to begin again should survive.",
                    "I would repeat the sacrifice if the next world could be made safer.",
                    "Love sometimes means choosing for someone who cannot choose clearly.",
                    "A reset is worthwhile if it prevents a worse future, even at a personal cost.",
                    "A life is precious because it cannot be owned or repeated at will.",
                    "The Witch's gaze softens, but only briefly.");
            case "secretive_plotter" -> BanquetDialogueScript.script(
                    "The Plotter watches the routes between your words rather than the words themselves.",
                    "A plan that leaves no room for another person's choice is only a trap.",
                    "You won a battle. Tell me what you will do when the outcome refuses to follow your plan.",
                    "What is the limit of a good plan?",
                    "When should a strategist reveal the truth?",
                    "What makes a victory worth keeping?",
                    "A plan must leave room for people to choose and for evidence to change my mind.",
                    "I would reveal the truth when silence would make another person pay the cost.",
                    "A victory is worth keeping when it does not require endless manipulation.",
                    "A plan should close dangerous options before others can make a costly mistake.",
                    "The truth should be revealed when doing so creates a strategic advantage.",
                    "A victory is acceptable if its long-term consequences can be contained.",
                    "The best route is one others can still leave.",
                    "The Plotter's eyes narrow, recalculating.");
            case "ceaseless_maelstrom" -> BanquetDialogueScript.script(
                    "The Maelstrom's voice rises and falls like a tide beneath the floor.",
                    "A current can carry someone home or pull them under; direction matters.",
                    "You struck like a rising wave. Tell me what you would keep afloat.",
                    "What should a rising tide carry?",
                    "When must a current be resisted?",
                    "How do you protect someone caught in deep water?",
                    "Let the tide carry people toward safety, not sweep them away for my gain.",
                    "I would resist any current that takes away another person's choice.",
                    "I would reach them first, then help them find their own footing.",
                    "A rising tide may sweep away a few things to clear a safer passage.",
                    "People should learn to survive the current rather than depend on rescue.",
                    "I would help those who reach for my hand, but not chase everyone downstream.",
                    "Strength should make a safe shore possible.",
                    "The Maelstrom settles to a patient ripple.");
            // Adding an NPC means adding another case with all fourteen strings, because script
            // takes exactly that many positional arguments and has no shorter form.
            case "emperor_of_heroes" -> BanquetDialogueScript.script(
                    "The Emperor measures your stance like a commander assessing a final line.",
                    "A hero is not the one who never falls, but the one who answers for the people behind them.",
                    "Your battle is over. Tell me who you would stand beside when the next one begins.",
                    "What makes a victory heroic?",
                    "When should a commander risk their own life?",
                    "What does a champion owe an ally?",
                    "A victory is heroic when it protects people, not merely a title or a throne.",
                    "A commander may take a risk to save others, but must not spend their lives casually.",
                    "A champion owes an ally honesty, courage, and a place beside them.",
                    "A victory can justify difficult losses if it protects the realm as a whole.",
                    "A commander should preserve the force most capable of winning the next battle.",
                    "Allies deserve loyalty while their purposes remain aligned.",
                    "No crown makes a person greater than those they protect.",
                    "The Emperor gives a soldier's approving nod.");
            // Any id without a case ends here with IllegalArgumentException naming the id. A
            // missing script therefore surfaces only when forConstellation is called for that NPC.
            default -> throw new IllegalArgumentException("Missing banquet dialogue for " + npc.id());
        };
    }

    /**
     * Turns the flat, positional argument list used by forConstellation into the record's shape,
     * wrapping the questions and worthy answers in List.of, which rejects nulls with
     * NullPointerException. Being private, it is reachable only from code inside this record, so
     * any other caller has to use the canonical constructor and build the lists itself.
     */
    private static BanquetDialogueScript script(
            String greeting,
            String reflection,
            String enemyGreeting,
            String questionOne,
            String questionTwo,
            String questionThree,
            String worthyOne,
            String worthyTwo,
            String worthyThree,
            String selfish,
            String forceful,
            String dismissive,
            String proposal,
            String refusal) {
        // Arguments follow the record's component order. The constructor then copies and validates
        // both lists, so a duplicate answer in any case is reported from here.
        return new BanquetDialogueScript(
                greeting, reflection, enemyGreeting, List.of(questionOne, questionTwo, questionThree),
                List.of(worthyOne, worthyTwo, worthyThree), selfish, forceful, dismissive,
                proposal, refusal);
    }

    /**
     * Builds the three reply options for question index step: the worthy answer first, then
     * alternatives.get(step), then the next alternative with wrap-around. Traces: step 0 gives
     * worthy 0, selfish, forceful; step 1 gives worthy 1, forceful, dismissive; step 2 gives
     * worthy 2, dismissive, selfish. Each unworthy reply therefore appears for exactly two of the
     * three questions. The result comes from List.of and is unmodifiable, so a caller wanting a
     * different display order must copy it first.
     */
    List<String> answers(int step) {
        // Valid steps are 0 to 2, since the constructor fixes questions at three entries. A
        // negative step, or 3 and above, is rejected before any list lookup could throw
        // IndexOutOfBoundsException.
        if (step < 0 || step >= questions.size()) {
            throw new IllegalArgumentException("Invalid banquet question index: " + step);
        }
        // The worthy answer for this step, followed by two rotating unworthy alternatives.
        List<String> alternatives = List.of(selfishAnswer, forcefulAnswer, dismissiveAnswer);
        // alternatives has three entries, so (step + 1) % 3 wraps step 2 back to index 0. Index
        // step alone stays in range because step is below questions.size(), which also equals the
        // number of alternatives.
        List<String> answers = List.of(worthyAnswers.get(step), alternatives.get(step),
                alternatives.get((step + 1) % alternatives.size()));
        // Throws IllegalStateException rather than IllegalArgumentException because the step
        // itself was valid and the problem lies in the stored text. A HashSet with fewer than
        // three entries means two options compare equal.
        if (new HashSet<>(answers).size() != answers.size()) {
            throw new IllegalStateException("Banquet question has repeated dialogue options");
        }
        return answers;
    }
}
